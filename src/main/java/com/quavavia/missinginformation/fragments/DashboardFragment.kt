/*
 * Dashboard screen: when its view is created it unlocks the navigation drawer, sets up the
 * NavigationActivity header and title, shows the member's name and wires the submit button to the
 * document type picker. One-shot flags in session carry requests from other screens: announceTitle
 * schedules a spoken title, and isOpenSelectDocument, set by SubmittedDocumentsFragment, jumps
 * straight to the picker. The greeting is refreshed in onResume, so it follows the clock each time
 * the screen comes back.
 */
package com.quavavia.missinginformation.fragments

import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.NavigationActivity
import timber.log.Timber
import java.util.Calendar
import java.util.Locale

class DashboardFragment : BaseFragment() {

    private var textToSpeech: TextToSpeech? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.dashboardScreen)

        // These casts assume the host is a NavigationActivity and throw otherwise; the drawer
        // lookup may still return null, hence the safe call.
        val drawerLayout = (activity as NavigationActivity).findViewById<DrawerLayout>(ResourceIds.drawerLayout)
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        (activity as NavigationActivity).setHeaderMode(false)
        (activity as NavigationActivity).setNavButtonsVisible(true)

        // SubmittedDocumentsFragment clears isTitleSet, so coming back from it restores the
        // dashboard title here; when another screen has set the flag, its title is kept.
        if (!session!!.isTitleSet) {
            (activity as NavigationActivity).setToolbarTitle(resources.getString(R.string.dashboard))
        }
        // Sends a focus event to the toolbar title two seconds later so accessibility services
        // read it out, then clears the flag so the announcement happens once until something sets
        // it again.
        if (session!!.announceTitle) {

            Handler().postDelayed({
                val toolbarText = baseActivity?.findViewById<TextView>(ResourceIds.toolbarTitle)
                toolbarText?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }, 2000)

            session?.announceTitle = false
        }

        // The engine starts asynchronously; English is applied only when initialisation did not
        // report ERROR, and a failure to set it is logged rather than thrown.
        textToSpeech = TextToSpeech(context) { status ->
            if (status != TextToSpeech.ERROR) {
                try {
                    textToSpeech!!.language = Locale.ENGLISH
                } catch (e: Exception) {
                    Timber.w(e, "Device not supporting english locale")
                }
            }
        }

        //Refresh the options menu
        if (baseActivity?.optionsMenu != null) {
            baseActivity?.refreshOptionsMenu()
        }

        setupSubmitButton()
        showMemberName()

        // The flag is cleared before navigating so the picker opens once per request, not on every
        // later view creation.
        if (session!!.isOpenSelectDocument) {
            session!!.isOpenSelectDocument = false
            showFragment(SelectDocumentTypeFragment.newInstance(), SelectDocumentTypeFragment.tag, true)
        }
    }

    private fun setupSubmitButton() {
        requireView().findViewById<Button>(ResourceIds.submitButton).setOnClickListener {
            AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.dashboardScreen, "dashboard.submit")
            showFragment(SelectDocumentTypeFragment.newInstance(), SelectDocumentTypeFragment.tag, true)
        }
    }

    private fun showMemberName() {
        requireView().findViewById<TextView>(ResourceIds.memberName).text = RequestHolder.Companion.getFullName()
    }

    private fun updateGreeting() {

        // Create a calendar object with the current date
        val calendar = Calendar.getInstance()

        // Get the current hour of the day in 24 hour mode
        val timeOfDay = calendar.get(Calendar.HOUR_OF_DAY)

        val greeting: String
        // Ranges are checked in order, so hour 16 matches 12..16 and shows the afternoon text,
        // while hour 17 gives evening and hour 11 gives morning.
        if (timeOfDay in 0..11) {
            greeting = getString(R.string.good_morning)

        } else if (timeOfDay in 12..16) {
            greeting = getString(R.string.good_afternoon)

        } else if (timeOfDay in 16..23) {
            greeting = getString(R.string.good_evening)

        } else {
            greeting = getString(R.string.good_morning)
        }

        val greetingMessage = requireView().findViewById<TextView>(ResourceIds.greetingMessage)

        greetingMessage.text = greeting
    }

    override fun onResume() {
        super.onResume()
        updateGreeting()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Dropping the target fragment before state is saved keeps any target reference out of the
        // saved state.
        setTargetFragment(null, -1)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onDestroyView() {
        // The speech engine made in onViewCreated is released with the view.
        textToSpeech?.shutdown()
        super.onDestroyView()
    }

    companion object {

        private val TAG: String = DashboardFragment::class.java.simpleName

        /**
         * Exposes the simple class name as the fragment tag, the same pattern this class uses when
         * it passes SelectDocumentTypeFragment.tag to showFragment.
         */
        val tag: String
            get() = TAG

        fun newInstance(): DashboardFragment {
            return DashboardFragment()
        }
    }
}
