/*
 * Shows the terms-of-use screen, which the user must scroll to the end of before the Accept button
 * turns on. Each time the view is created, it logs a screen view, drops the held user and login
 * state, and sets up the host toolbar. It then shows a timeout dialog if the preferences flag one
 * and clears that flag. Accepting resets login state again and may show a one-time alert. If the
 * host is an OnboardUserActivity, accepting also hands control back to it. While the screen is
 * resumed, a local broadcast receiver turns each "strings-pulled" message into an error dialog.
 */
package com.quavavia.missinginformation.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quavavia.missinginformation.api.ErrorDialogs
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.LoginStateStore
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.localization.LocalizedResources
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import common.ui.popup.message.view.MessagePopup
import timber.log.Timber

class TermsOfUseFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.DEFAULT.trackScreenView("Terms and Conditions")

        //clear applicant and reset the login state
        RequestHolder.Companion.clearUser()
        // This runs on every view creation, so coming back to this screen also drops any user or
        // login progress.
        LoginStateStore.instance.reset()

        configureToolbar()
        setupListeners()

        // showTimeoutDialog clears the timed-out flag after checking it, so one timeout gives at
        // most one dialog.
        showTimeoutDialog()

        showSuccessMessage()

        //reset terms of use pending
        getPrefs()?.termsPending = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        // This pairs with the registration in onResume, so the receiver is active only while the
        // fragment is in the foreground.
        getNavActivity()?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        getNavActivity()?.setToggleEnabled(true)
        // Each local "strings-pulled" broadcast shows an error dialog on the host activity. The
        // receiver stays registered until onPause.
        getNavActivity()?.let { LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("strings-pulled")) }
        // The description text is set again from resources on every resume, not only when the view
        // is created.
        val description = requireView().findViewById<TextView>(R.id.tvTermsAndConditions)
        description.text = getString(R.string.terms_of_use_description_v2)
    }

    private fun showTimeoutDialog() {
        // Example: if isTimeoutCheck() is true and getTimeoutMessage() is not null, the custom
        // message and accept text are used. If the message is null, the plain R.string.timeout
        // dialog is used.
        if (getPrefs()?.isTimedOut() == true) {
            if (getPrefs()?.hasCustomMessage() == true) {
                UiHelper.showMessageDialog(activity!!, session?.getTimeoutMessage() ?: R.string.timeout, {},
                        acceptText = session?.getAcceptButton())
            } else {
                UiHelper.showMessageDialog(activity!!, R.string.timeout, {})
            }
        }
        // The flag is cleared even when no dialog was shown.
        getPrefs()?.isTimedOut = false
    }

    private fun configureToolbar() {
        // Locking the drawer closed and hiding the drawer, cancel and back buttons leaves only the
        // language spinner and the screen's own buttons.
        getNavActivity()?.findViewById<DrawerLayout>(R.id.drawerLayout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        getNavActivity()?.setToolbarTitle(resources.getString(R.string.terms_of_use_title))
        getNavActivity()?.setOpenDrawerVisible(false)
        getNavActivity()?.setCancelButtonVisible(false)
        getNavActivity()?.setBackButtonVisible(false)
        getNavActivity()?.setLanguageSpinnerVisible(true)
    }

    private fun setupListeners() {
        // The "Accept" button becomes clickable after scrolling all the way to the bottom
        requireView().findViewById<NestedScrollView>(R.id.termsScrollView).apply {
            setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener {
                // Example: child bottom 2400, view height 800, scrollY 1600 gives a diff of 0,
                // which enables Accept. The button is never disabled again here, so scrolling back
                // up keeps it enabled.
                scrollView, _, _, _, _ ->
                // calculate the diff
                val diff = (scrollView.getChildAt(scrollView.childCount - 1).bottom - (findViewById<NestedScrollView>(R.id.termsScrollView).height + findViewById<NestedScrollView>(R.id.termsScrollView).scrollY))

                // if diff is zero, then the bottom has been reached
                if (diff == 0) {
                    // the Accept button is enabled
                    requireView().findViewById<Button>(R.id.btnAccept).isEnabled = true
                }
            })
        }

        requireView().findViewById<TextView>(R.id.fullPrivacyTextView).apply {
            setOnClickListener {
                // The link opens in whatever activity handles ACTION_VIEW for that URI.
                val url = getString(R.string.full_privacy_statement_link)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }

        requireView().findViewById<Button>(R.id.declineButton).apply {
            setOnClickListener {
                AnalyticsTracker.DEFAULT.trackButtonClick("Terms and Conditions", "terms.decline")
                // Declining only shows a warning, and the user stays on this screen.
                UiHelper.showMessageDialog(activity!!, R.string.terms_of_use_warning, {})
            }
        }

        requireView().findViewById<Button>(R.id.btnAccept).apply {
            setOnClickListener {
                AnalyticsTracker.DEFAULT.trackButtonClick("Terms and Conditions", "terms.accept")
                LoginStateStore.instance.reset()
                // The alert shows once. The flag is set to false only after the custom string is
                // found, so if the string is null the alert is tried again on the next accept.
                if (AppPrefs.getInstance(this@TermsOfUseFragment.context).isAlertSettingsMessageShown()) {
                    LocalizedResources.loader.getCustomString("ALERT_INFO".lowercase())?.let {
                        showAlertDialog(activity as NavigationActivity, it)
                        AppPrefs.getInstance(this@TermsOfUseFragment.context).setAlertSettingsMessageShown(false)
                    }
                }
                // If the host is not an OnboardUserActivity, accepting does nothing beyond
                // tracking, the reset and the optional alert.
                if (activity is OnboardUserActivity) {
                    (activity as OnboardUserActivity).onTermsAccepted()
                }
            }
        }
    }

    // The names this screen calls the host activity and the preferences' members by
    private fun getNavActivity() = baseActivity
    private fun getPrefs() = session
    private fun AppPrefs.isTimedOut() = isTimeoutCheck()
    /**
     * This property form lets isTimedOut = false write through setTimeoutCheck. The JvmName keeps
     * its getter from clashing with the isTimedOut() extension function above, which has the same
     * JVM signature.
     */
    private var AppPrefs.isTimedOut: Boolean
        @JvmName("timedOut") get() = isTimeoutCheck()
        set(value) = setTimeoutCheck(value)
    /**
     * A custom timeout message exists when getTimeoutMessage() returns non-null.
     */
    private fun AppPrefs.hasCustomMessage() = getTimeoutMessage() != null

    companion object {
        /**
         * This holds the class's simple name, "TermsOfUseFragment".
         */
        val TAG = TermsOfUseFragment::class.java.simpleName

        fun newInstance() = TermsOfUseFragment()
    }

    // Shows the message in a custom dialog that can be closed with its close button
    private fun showAlertDialog(context: Context, message: String) {
        // The layout is inflated with no parent because the dialog supplies its own container.
        val messageBoxView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_layout, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(messageBoxView)
        (messageBoxView.findViewById<View>(R.id.id_text_message) as TextView).text = message
        val closeButton = messageBoxView.findViewById<View>(R.id.id_btn_close) as ImageView
        closeButton.contentDescription = resources.getString(R.string.static_outreach_close)
        messageBoxView.contentDescription = resources.getString(R.string.static_outreach_popup)
        builder.create()
        // show() builds and displays the dialog, and the close button below dismisses that same
        // instance.
        val dialog = builder.show()
        closeButton.setOnClickListener {
            Timber.d("Close Selected")
            // Dismissal happens only while the dialog is still showing, so repeated taps have no
            // further effect.
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        }
        builder.setCancelable(true)
    }

    private fun showSuccessMessage(){
        // The popup gets whether a custom timeout message exists (false when there are no
        // preferences) and a fixed key. The host must be a NavigationActivity.
        MessagePopup(activity as NavigationActivity,
                getPrefs()?.hasCustomMessage() ?: false, "SUCCESSFUL_DOCUMENT_SUBMISSION")
    }

    /**
     * The receiver is created once per fragment, so the same instance is registered in onResume
     * and unregistered in onPause.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast's "message" extra is only logged and does not affect which dialog is
            // shown.
            Timber.d("receiver %s", "Got message: ${intent.getStringExtra("message")}")
            // The host must be an AppCompatActivity for ErrorDialogs to show the error.
            val hostActivity = activity as AppCompatActivity
            ErrorDialogs.showError(hostActivity)
        }
    }
}
