/*
 * Shows the documents held by DocumentManager as a horizontal row of thumbnails, opens a
 * full-screen viewer when one is tapped, and moves the assistor on to review, back to the
 * submission screen, or out to onboarding. onCreate gets the DocumentManager. onViewCreated fills
 * in the header and starts the presubmit request. Each onStart then reloads the two image lists
 * from the manager, builds a new adapter and rebinds the buttons. A successful presubmit stores
 * the upload URL and submission id on AssistorIdProofingReviewFragment, which the continue button
 * then opens. The two image lists are shared by the adapter and the viewer, so their order must
 * match.
 */
package com.quavavia.missinginformation.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavavia.missinginformation.ResourceIds
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.ConfigurationResponseS3Url
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.documentScanner.activity.DocumentScannerActivity
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import com.quavavia.missinginformation.ui.adapters.PhotoPreviewAdapter
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File

/**
 * Implements the adapter's click listener so that tapping a thumbnail reaches onPhotoClick.
 */
class AssistorSubmitDocumentsFragment : BaseFragment(), PhotoPreviewAdapter.OnImageClickListener {
    private lateinit var documentManager: DocumentManager
    lateinit var clientName: String
    /**
     * The paths and files are parallel lists: index i in both refers to the same document, and
     * both the adapter and the viewer index them by position.
     */
    private val selectedImagePaths = ArrayList<String>()
    private val selectedImageFiles = ArrayList<File>()
    private lateinit var clientNameView: TextView
    private lateinit var instructionsView: TextView
    /**
     * This is read from the arguments on every access and is 0 when there are no arguments or no
     * mode key.
     */
    private val mode: Int get() = arguments?.getInt(MODE) ?: 0

    companion object {
        private val TAG = AssistorSubmitDocumentsFragment::class.java.simpleName

        val tag: String
            get() = TAG

        // The mode is kept in each fragment's arguments, so a fragment the system restores keeps
        // its own.
        private const val MODE = "mode"
        /**
         * Puts the mode into a fresh Bundle so the mode getter above can read it back later.
         */
        fun newInstance(mode: Int): AssistorSubmitDocumentsFragment {


            return AssistorSubmitDocumentsFragment().apply { arguments = Bundle().apply { putInt(MODE, mode) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is fetched once per fragment instance; onStart reads its documents each time the
        // fragment becomes visible.
        documentManager = DocumentManager.getInstance(activity)
    }

    override fun onStart() {
        super.onStart()
        val imageRecyclerView = requireView().findViewById<RecyclerView>(ResourceIds.recyclerViewImage)
        imageRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // onStart runs again after returning from the scanner or the background, so the lists are
        // cleared first; otherwise the same documents would be added twice.
        selectedImagePaths.clear()
        selectedImageFiles.clear()

        for (document in documentManager.documents) {
            selectedImagePaths.add(document.image.getPath(activity))
            val filePath = document.image.getPath(activity)
            val imageFile = File(filePath)
            selectedImageFiles.add(imageFile)
        }

        // This only turns the button on. Its disabled state comes from the layout or from the
        // adapter callback below.
        if (selectedImagePaths.isNotEmpty()) {
            requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).isEnabled = true
        }

        // The trailing lambda is the adapter's callback; whenever the adapter invokes it, the
        // continue button is disabled.
        imageRecyclerView.adapter = PhotoPreviewAdapter(
                context!!,
                selectedImagePaths,
                selectedImageFiles
        ) {
            requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).isEnabled = false
        }

        (imageRecyclerView.adapter as PhotoPreviewAdapter).photoClickListener = this

        // Because this runs on every onStart, the listeners are rebound each time, and
        // setOnClickListener makes the continue button clickable again after a previous tap turned
        // that off.
        setupButtons()


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A string template prints null as "null", so with no session this becomes "null null".
        clientName = "${session?.clientFirstName} ${session?.clientLastName}"
        setupActionBar()
        clientNameView = view.findViewById(R.id.client_name_photo_submission_value)
        instructionsView = view.findViewById(R.id.submit_my_photos_instructions)
        clientNameView.text = clientName


        // Only mode 101 changes the photo button label and the instructions; in any other mode the
        // layout's text stays.
        if (mode == 101) {
            //swap out take photos button
            val takePhotoButton = requireView().findViewById<Button>(ResourceIds.take_another_photo)
            takePhotoButton.text = getString(R.string.take_another_photo)
            instructionsView.text = getString(R.string.submit_my_photos_instructions)
        }


        // This runs on every view creation, and the result arrives later on the main thread.
        fetchPresignedUrl()

    }

    /**
     * Runs presubmit on the io scheduler and delivers the result on the main thread; the
     * subscription goes into disposables so that onDestroy can cancel it.
     */
    private fun fetchPresignedUrl() {
        disposables.add(
                ApiClient
                        .getApiService(activity)
                        .presubmit()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(PresignedUrlSuccessAction,
                                PresignedUrlErrorAction))

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assistor_submit_documents, container, false)
    }

    /**
     * Disposing cancels a presubmit still in flight, so the success action cannot run after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupActionBar() {
        val screenTitle = requireView().findViewById<TextView>(ResourceIds.actionBarTitle)
        screenTitle.text = getString(R.string.photos_title)
        val cancelButton = requireView().findViewById<TextView>(ResourceIds.cancelButton)
        cancelButton.visibility = View.VISIBLE

        // Going back replaces this screen with AssistorSubmissionFragment and adds it to the back
        // stack only when this fragment is nested in a parent.
        requireView().findViewById<ImageView>(ResourceIds.backButton).setOnClickListener {
            baseActivity?.supportFragmentManager?.beginTransaction()?.replace(
                    R.id.rootContainer,
                    AssistorSubmissionFragment.newInstance(),
                    AssistorSubmissionFragment.TAG
            )?.apply {
                if (parentFragment != null) {
                    addToBackStack(AssistorSubmissionFragment.TAG)
                }
            }?.commit()
        }
        // The confirmation dialog uses "leave" for the positive action and "stay" for the negative
        // one; the negative listener is empty, so staying just dismisses the dialog.
        cancelButton.setOnClickListener {
            UiHelper.showMessageDialog(activity as AppCompatActivity,
                    R.string.cancel_submission_warning_message,
                    { //Positive Listener
                        // Leaving marks the flow as cancelled before returning to onboarding.
                        session?.setCancelFromAssistorFlow(true)
                        session?.currentMode = AppPrefs.AppMode.AcceptedTerms

                        val intent = Intent((activity as AppCompatActivity), OnboardUserActivity::class.java)
                        // With CLEAR_TOP, if OnboardUserActivity is already in the task, the
                        // activities above it are closed instead of a new copy being stacked on
                        // top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        (activity as AppCompatActivity).finish()
                    },
                    { },
                    null,
                    true,
                    null,
                    R.string.leave,
                    R.string.stay
            )
        }
    }


    private fun setupButtons() {
        // Clearing the transformation method shows the label as written instead of transformed,
        // for example to all caps by the theme.
        requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).transformationMethod = null
        requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).setOnClickListener {
            // Disable button
            requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).isClickable = false
            baseActivity?.supportFragmentManager?.beginTransaction()?.replace(
                    R.id.rootContainer,
                    AssistorIdProofingReviewFragment.newInstance(),
                    AssistorIdProofingReviewFragment.getTag()
            )?.apply {
                if (parentFragment != null) {
                    addToBackStack(AssistorIdProofingReviewFragment.getTag())
                }
            }?.commit()
        }
        // The scanner only opens in mode 101. New scans show up because onStart reloads the lists
        // from DocumentManager when the fragment returns.
        requireView().findViewById<Button>(ResourceIds.take_another_photo).setOnClickListener {
            if (mode == 101) {
                val intent = Intent(activity, DocumentScannerActivity::class.java)
                startActivityForResult(intent, 101)
            }

        }
    }

    /**
     * The URL and id are kept on the review fragment's companion, so if the user continues before
     * this runs, the review screen sees whatever values were stored before.
     */
    private object PresignedUrlSuccessAction : Consumer<ConfigurationResponseS3Url> {
        override fun accept(response: ConfigurationResponseS3Url) {
            AssistorIdProofingReviewFragment.setUploadUrl(response.url)
            AssistorIdProofingReviewFragment.setSubmissionId(response.submissionId)
        }

    }

    /**
     * A failure is only logged, so the stored URL and submission id stay unchanged.
     */
    private object PresignedUrlErrorAction : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.d(error, "Failed to get presigned URL!")
        }

    }

    /**
     * Records a zoom analytics event, then opens the viewer at the tapped position.
     */
    override fun onPhotoClick(imageView: ImageView, position: Int) {
        val imageView = imageView ?: return
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.photoSubmissionScreen, "submission.zoom")
        openImageViewer(position, imageView)
    }

    /**
     * resize followed by centerInside scales the image down to fit within 1000 by 1500 pixels
     * without changing its aspect ratio; the !! throws if the viewer passes a null file.
     */
    private fun loadPicture(imageView: ImageView, imageFile: File?){
        val creator = Picasso.get().load(imageFile!!)
        creator.resize(1000, 1500)
        creator.centerInside()
        creator.into(imageView)
    }

    /**
     * The viewer pages through selectedImageFiles directly, loads each one with loadPicture, and
     * animates open from the tapped thumbnail.
     */
    private fun openImageViewer(startingPosition: Int, startView: ImageView) {
        val activity = this.activity
        val imageLoader = ::loadPicture
        StfalconImageViewer.Builder<File>(activity, selectedImageFiles, imageLoader)
            .withStartPosition(startingPosition)
            .withTransitionFrom(startView)
            .withBackgroundColor(-1)
            .withImageChangeListener(ImagePageSelectedListener)
            .withDismissListener({
                // Rebuild the thumbnail list when the viewer is closed
                val imageRecyclerView = requireView().findViewById<RecyclerView>(ResourceIds.recyclerViewImage)
                // A fresh adapter is built over the same lists when the viewer closes, so the
                // thumbnails are redrawn.
                imageRecyclerView.adapter = PhotoPreviewAdapter(
                    context!!,
                    selectedImagePaths,
                    selectedImageFiles
                ) {
                    requireView().findViewById<Button>(ResourceIds.continue_to_submit_button).isEnabled = false
                }
                (imageRecyclerView.adapter as PhotoPreviewAdapter).photoClickListener = this
                // This scrolls back to the page the viewer opened on, because the page-change
                // listener records nothing about the page last shown.
                imageRecyclerView.scrollToPosition(startingPosition)
            })
            .show()
    }

    private object ImagePageSelectedListener : OnImageChangeListener {
        override fun onImageChange(currentPosition: Int) {

        }
    }
}
