/*
 * Application entry point that sets up Realm storage, localized strings and the Adobe SDKs, then
 * follows activity lifecycles to keep a reference to the latest activity. Mode changes, inactivity
 * timeouts and deferred routing all end in applyMode or applyLanguageAndRoute. These either hand a
 * NavigationActivity to openForMode or send the user to OnboardUserActivity. Routing is only
 * attempted while the process is not in the CREATED state; otherwise a pending-route flag in
 * AppPrefs is set and consumed by the next resumed activity.
 */
package com.quavavia.missinginformation

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.analytics.events.AnalyticsApplication
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.Signal
import com.adobe.marketing.mobile.UserProfile
import com.quavavia.missinginformation.common.InactivityTimer
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.AppPrefs.AppMode
import com.quavavia.missinginformation.common.RealmEncryptionManager
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.localization.LocalizedResources
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import java.util.Locale

class MaximusApp : AnalyticsApplication(), Application.ActivityLifecycleCallbacks {

    // Tracks the current activity so dialogs and navigation can be started from it.
    var currentActivity: Activity? = null
        private set

    // Timeout warning dialog currently shown, if any
    var dialog: Dialog? = null

    // Adobe launch callback functions
    private object LaunchCallback : AdobeCallback<Any> {
        override fun call(o: Any?) {
            // Passed to MobileCore.start, so the app ID is configured from the start callback,
            // after the extensions in initAdobeSdks are registered.
            MobileCore.configureWithAppID("YOUR_ADOBE_LAUNCH_APP_ID")
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Realm is set up before strings or SDKs, so it is ready before any other startup step.
        RealmEncryptionManager(this).initRealm()

        LocalizedResources.loader.reloadStrings()

        // Initialize Adobe Experience Platform
        MobileCore.setApplication(this)
        MobileCore.setLogLevel(LoggingMode.VERBOSE)
        initAdobeSdks()

        // Registered last; activities created after this call update currentActivity.
        registerActivityLifecycleCallbacks(this)
    }

    // Sets up the Adobe SDKs and starts MobileCore
    private fun initAdobeSdks() {
        // Any exception from registration or start is printed and swallowed, so onCreate continues
        // without the SDKs.
        try {
            Analytics.registerExtension()
            Identity.registerExtension()
            Lifecycle.registerExtension()
            Signal.registerExtension()
            UserProfile.registerExtension()
            MobileCore.start(LaunchCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the mode and clears the user held by RequestHolder, then routes. Only when the stored
     * language is not "en" and the mode is not AcceptedTerms does it switch to English. In that
     * case, if a NavigationActivity is current and the process is not in CREATED, it opens that
     * mode's screen; every other path ends in routeToOnboarding. Example: language "es", mode
     * StartMode and a NavigationActivity in front give openForMode; language "en" gives
     * onboarding.
     */
    fun applyMode(mode: AppMode) {
        AppPrefs.getInstance(this).setCurrentMode(mode)
        RequestHolder.Companion.clearUser()

        // The !! throws if no language has been stored.
        val lang = AppPrefs.getInstance(this).getCurrentLanguage()!!
        if (!lang.contentEquals("en") && AppMode.AcceptedTerms != mode) {
            AppPrefs.getInstance(this).setLastSessionSpanish(true)
            try {
                // The progress dialog is skipped after a timeout, because dismissAndReset sets the
                // timeout check before calling here.
                if (currentActivity != null && !AppPrefs.getInstance(this).isTimeoutCheck()) {
                    UiHelper.showProgressDialog(currentActivity!!)
                }
            } catch (e: Exception) { e.printStackTrace() }

            AppPrefs.getInstance(this).setCurrentLanguage("en")
            UiHelper.setLocale(this, Locale.ENGLISH)

            val activity = currentActivity
            if (activity != null && activity is NavigationActivity && !isLifecycleCreated()) {
                openForMode(activity, mode)
                return
            }
        }

        routeToOnboarding()
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {
        if (!activity.isChangingConfigurations) {
        }
    }
    /**
     * currentActivity is set on create, start, pause and resume; no callback here clears it.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        // The flag is set by routeToOnboarding while the process was in CREATED. It is cleared
        // before routing so that a call that lands in CREATED again can set it anew.
        if (AppPrefs.getInstance(this).isPendingRoute()) {
            // clear the pending flag and apply the current mode-driven lang/route
            AppPrefs.getInstance(this).setPendingRoute(false)

            applyLanguageAndRoute()
        }
    }

    /**
     * Replays routing on resume. With language "en" it sets the English locale and, for a
     * foreground NavigationActivity, opens the saved mode's screen; any other language or activity
     * goes to onboarding.
     */
    private fun applyLanguageAndRoute() {
        val lang = AppPrefs.getInstance(this).getCurrentLanguage()!!
        if (lang.contentEquals("en")) {
            UiHelper.setLocale(this, Locale.ENGLISH)
            val activity = currentActivity
            if (activity != null && activity is NavigationActivity && !isLifecycleCreated()) {
                // Route to appropriate screen based on the saved app mode
                val mode = AppPrefs.getInstance(this).getCurrentMode()
                openForMode(activity, mode)
                return
            }
        }
        // Fallback: go to onboarding
        routeToOnboarding()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * True only for the CREATED state of the process lifecycle, which this class treats as no
     * activity being started; STARTED and RESUMED return false.
     */
    private fun isLifecycleCreated(): Boolean {
        val owner = ProcessLifecycleOwner.get()
        val state = owner.lifecycle.currentState
        return state == androidx.lifecycle.Lifecycle.State.CREATED
    }

    // Route the user to OnboardUserActivity (clears stack when possible)
    private fun routeToOnboarding() {
        // If the process is in background (CREATED) don't attempt to start activities.
        // Ask the app to route when a visible activity resumes.
        if (!isLifecycleCreated()) {
            if (currentActivity != null) {
                // If OnboardUserActivity is already in the task, CLEAR_TOP removes the activities
                // above it; the current activity is finished either way.
                val i = Intent(this, OnboardUserActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                currentActivity?.startActivity(i)
                currentActivity?.finish()
            } else {
                val i = Intent(this, OnboardUserActivity::class.java)
                // Starting from the Application context needs NEW_TASK, since there is no activity
                // task to join.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
            }
        } else {
            // mark pending so the next resumed activity applies the language and route
            AppPrefs.getInstance(this).setPendingRoute(true)
        }
    }

    // Inactivity timer support
    fun startTimeoutMonitor() {
        // The first action shows the Leave/Stay warning; the second dismisses it and resets to
        // StartMode.
        InactivityTimer.Companion.start(
            this,
            { showTimeoutWarning() },
            { dismissAndReset() }
        )
    }

    private fun showTimeoutWarning() {
        // Check for CREATED lifecycle state
        if (isLifecycleCreated()) {
            return
        }

        // Don't stack/dialog spam
        if (dialog?.isShowing == true) {
            return
        }

        // The dialog is built on that activity's UI thread; with no tracked activity nothing is
        // shown.
        currentActivity?.runOnUiThread {
            // Stored so the isShowing check above and dismissAndReset can find it.
            dialog = UiHelper.showMessageDialog(
                currentActivity!!,
                R.string.timeout_warning,
                { resetFromStart() }, // Leave action
                { resetAndMonitorTimeout() }, // Stay action
                null,
                false,
                null,
                R.string.leave,
                R.string.stay
            )

        }
    }

    /**
     * Leave: records the logout, stops the timer and resets the app to StartMode through
     * dismissAndReset.
     */
    private fun resetFromStart() {
        AppPrefs.getInstance(this).recordInactivityLogout()
        InactivityTimer.Companion.stop()
        dismissAndReset()
    }

    /**
     * Stay: stops the running timer before starting a new one, so the countdown begins again.
     */
    private fun resetAndMonitorTimeout() {
        AppPrefs.getInstance(this).recordInactivityLogout()
        InactivityTimer.Companion.stop()
        startTimeoutMonitor()
    }

    // Dismisses the warning dialog, marks the session as expired and applies the start mode
    fun dismissAndReset() {
        dialog?.dismiss()
        dialog = null

        // Set before applyMode so that it skips the progress dialog.
        AppPrefs.getInstance(this).setTimeoutCheck(true)
        applyMode(AppMode.StartMode)
    }


    // Open the target screen of the given BaseActivity for the given mode
    fun openForMode(activity: NavigationActivity?, mode: AppMode) {
        // Delegates entirely to the localization loader with this context, the activity and the
        // mode.
        LocalizedResources.loader.fetchLocalizedMessages(this, activity, mode)
    }
}
