/*
 * Places the first fragment under its TAG on first creation only, so that it can be found by that
 * tag.
 */
package com.quavavia.missinginformation.ui.activities

import android.os.Bundle
import com.quavavia.missinginformation.fragments.AssistorSubmissionFragment
import com.quavavia.missinginformation.nysoh.R

/**
 * Host of the assistor's document submission: its screens replace one another in R.id.rootContainer,
 * starting with the how-to screen (AssistorSubmissionFragment).
 */
class AssistorFlowSubmissionActivity : NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager has restored the current screen, and replacing
        // again would discard it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.rootContainer, AssistorSubmissionFragment.newInstance(), AssistorSubmissionFragment.TAG)
                .commit()
        }
    }
}
