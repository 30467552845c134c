/*
 * Shows the assistor wizard by putting its fragment into rootContainer on first creation, tagged
 * with the fragment's log tag.
 */
package com.quavavia.missinginformation.ui.activities

import android.os.Bundle
import com.quavavia.missinginformation.fragments.AssistorFlowFragment
import com.quavavia.missinginformation.nysoh.R

/**
 * Host of the assistor intake wizard (AssistorFlowFragment). Nothing in the app starts it but its
 * own result screen, so the manifest gives it a launcher entry of its own.
 */
class AssistorFlowActivity : NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            // replace drops whatever the container held, and with no back stack entry Back leaves
            // the activity.
            supportFragmentManager.beginTransaction()
                .replace(R.id.rootContainer, AssistorFlowFragment.newInstance(), AssistorFlowFragment.logTag)
                .commit()
        }
    }
}
