/*
 * Confirmation screen that shows how many images were submitted, using singular or plural text,
 * and offers a dialog whose three choices decide what happens next. As the dialog's listener it
 * either restarts the home activity with the document picker queued, switches the app to the
 * accepted-terms mode for another person, or records completion and returns the app to its start
 * mode. It also clears session.isTitleSet so that the dashboard sets its own title again.
 */
package com.quavavia.missinginformation.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.quavavia.missinginformation.MaximusApp
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.finalnavigation.FinalNavigationDialogFragment
import com.quavavia.missinginformation.model.CodeEntry
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.HomeActivity

class SubmittedDocumentsFragment : BaseFragment(), FinalNavigationDialogFragment.NavigationListener {

    private var documentSubtype: CodeEntry? = null
    /**
     * Defaults to 1 unless newInstance sets it in the arguments, which a recreated fragment keeps.
     */
    private val imageCount: Int get() = arguments?.getInt("imageCount", 1) ?: 1

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.submittedDocumentsScreen)

        baseActivity?.setToolbarTitle(getString(R.string.confirmation_title))
        baseActivity?.setHeaderMode(false)
        baseActivity?.setDrawerIconVisible(false)
        session?.isTitleSet = false

        val pictureSelected = requireView().findViewById<TextView>(ResourceIds.pictureSelected)
        val countText = if (imageCount == 1)
            resources.getString(R.string.images_count_singular)
        else
            resources.getString(R.string.images_count_plural)

        // The chosen text holds a <0> placeholder that is replaced with the count, so a count of 3
        // picks the plural text and puts 3 in place of <0>.
        pictureSelected.setText(countText.replace("<0>", imageCount.toString()))
        setupAddButton()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_submitted_documents, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupAddButton() {

        requireView().findViewById<Button>(ResourceIds.addButton).setOnClickListener {
            // Each click builds a new dialog with this fragment as its listener, so the three
            // callbacks below run on this instance.
            FinalNavigationDialogFragment().apply {
                setListener(this@SubmittedDocumentsFragment)
                show(baseActivity!!.supportFragmentManager, "")
            }
        }
    }

    override fun onSubmitMore() {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.submittedDocumentsScreen, "submitted.same_user")

        //Show the documents page on the home screen.
        session!!.isOpenSelectDocument = true

        //Return to the home screen
        activity!!.startActivity(Intent(activity, HomeActivity::class.java))
        // Finishing this activity after starting HomeActivity takes it off the back stack;
        // DashboardFragment consumes the isOpenSelectDocument flag set above and then opens the
        // document type picker once.
        activity!!.finish()
    }

    /**
     * Switches the app to AcceptedTerms mode without marking the session finished, unlike
     * onFinish.
     */
    override fun onSubmitForSomeoneElse() {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.submittedDocumentsScreen, "submitted.someone_else")
        (baseActivity!!.application as MaximusApp).applyMode(AppPrefs.AppMode.AcceptedTerms)
    }

    override fun onFinish() {

        // Both completion flags are written before the switch to StartMode, so they are already
        // stored when the mode change runs.
        session?.setDocumentsSubmissionCompleted(true)
        AppPrefs.getInstance(context).setUserFinishedSession(true)

        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.submittedDocumentsScreen, "submitted.finish")

        (baseActivity!!.application as MaximusApp).applyMode(AppPrefs.AppMode.StartMode)
    }

    companion object {

        private val TAG: String = SubmittedDocumentsFragment::class.java.simpleName

        val tag: String
            get() = TAG

        fun newInstance(selectedDocumentSubtype: CodeEntry,
                        imageCount: Int): SubmittedDocumentsFragment {

            return SubmittedDocumentsFragment().apply {
                documentSubtype = selectedDocumentSubtype
                arguments = Bundle().apply { putInt("imageCount", imageCount) }
            }
        }
    }
}
