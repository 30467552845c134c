/*
 * Picks the step from the stored mode when first created and on every new intent: login after
 * accepted terms, straight to HomeActivity when logged in, the terms otherwise. onTermsAccepted
 * saves the next mode before routing, so the routing shows the login.
 */
package com.quavavia.missinginformation.ui.activities

import android.content.Intent
import android.os.Bundle
import com.quavavia.missinginformation.common.AppPrefs.AppMode
import com.quavavia.missinginformation.common.replaceFragment
import com.quavavia.missinginformation.fragments.LoginFragment
import com.quavavia.missinginformation.fragments.TermsOfUseFragment

/**
 * Onboarding host: shows the step of the stored app mode, the terms of use (StartMode) or the
 * login (AcceptedTerms). Callers start it again with CLEAR_TOP after changing the mode, so the step
 * is chosen anew in onNewIntent too. A logged-in user goes on to the home screen.
 */
class OnboardUserActivity : NavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the restored step is kept.
        if (savedInstanceState == null) {
            showStepForMode()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent, not the one that first started the
        // activity.
        setIntent(intent)
        showStepForMode()
    }

    private fun showStepForMode() {
        // A null userPrefs gives a null mode, which the else branch treats like a start: the terms
        // show.
        when (userPrefs?.getCurrentMode()) {
            AppMode.AcceptedTerms -> replaceFragment(LoginFragment.newInstance(), LoginFragment.getLogTag())
            AppMode.LoggedInMode -> completeOnboarding()
            else -> replaceFragment(TermsOfUseFragment.newInstance(), TermsOfUseFragment.TAG)
        }
    }

    /** Called by TermsOfUseFragment when the user accepts the terms: the login comes next. */
    fun onTermsAccepted() {
        userPrefs?.setCurrentMode(AppMode.AcceptedTerms)
        showStepForMode()
    }

    /** Called by LoginFragment once the user is validated: the home screen takes over. */
    fun completeOnboarding() {
        startActivity(Intent(this, HomeActivity::class.java))
        // finish takes onboarding off the back stack, so Back from home does not return here.
        finish()
    }
}
