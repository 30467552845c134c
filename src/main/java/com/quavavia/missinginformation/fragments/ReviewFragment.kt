/*
 * Shows the photos gathered for one document subtype, lets the user add more from the camera or
 * gallery up to a preference limit, and submits them. onResume rebuilds the path and file lists
 * from the DocumentManager's documents and puts a new preview adapter on them. A gallery result in
 * onActivityResult rotates the picked image by its EXIF angle, writes it as a JPEG to a new
 * Document's path and adds that document to the manager, so the list shows it when the fragment
 * resumes. Submit first opens a text opt-in sheet; its submit callback builds the request,
 * encrypts each document's image into a multipart part and posts everything through apiService. A
 * success response replaces the screen with SubmittedDocumentsFragment and then clears the
 * documents. The capture mode and label live in the companion object and are set from the
 * arguments in onCreate, before onViewCreated reads them.
 */
package com.quavavia.missinginformation.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavavia.missinginformation.api.DefaultResponse
import com.quavavia.missinginformation.api.DeviceData
import com.quavavia.missinginformation.api.DocumentRequest
import com.quavavia.missinginformation.api.DocumentSubtypeRequest
import com.quavavia.missinginformation.api.DocumentTypeRequest
import com.quavavia.missinginformation.api.ErrorDialogs
import com.quavavia.missinginformation.api.SubmitDocumentRequest
import com.quavavia.missinginformation.api.error.ResponseException
import com.quavavia.missinginformation.common.AnalyticsTracker
import com.quavavia.missinginformation.common.DateFormatter
import com.quavavia.missinginformation.common.ImageEncryptor
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.RequestHolder
import com.quavavia.missinginformation.common.ScreenNames
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.scanner.models.Document
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.scanner.models.FileUtils
import com.quavavia.missinginformation.scanner.models.Photo
import com.quavavia.missinginformation.documentScanner.activity.DocumentScannerActivity
import com.quavavia.missinginformation.model.CodeEntry
import com.quavavia.missinginformation.model.CodeGroup
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.adapters.PhotoPreviewAdapter
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Receives taps on preview thumbnails as the adapter's photoClickListener, which is set in
 * onResume and set again each time the image viewer closes.
 */
class ReviewFragment : BaseFragment() ,
    PhotoPreviewAdapter.OnImageClickListener {

    /**
     * Holds the documents, one image each, that are listed and submitted; it is obtained in
     * onCreate, so nothing may read it before then.
     */
    private lateinit var documentManager: DocumentManager
    /**
     * Rebuilt in onCreate from the code and value pairs in the arguments; used for the request and
     * for the success screen.
     */
    private lateinit var selectedDocumentType: CodeGroup
    private lateinit var selectedDocumentSubtype: CodeEntry



    /**
     * Parallel lists: index i in imagePaths and in imageFiles refer to the same document, and the
     * preview adapter and the image viewer are handed these same list objects.
     */
    private val imagePaths: ArrayList<String> = ArrayList()
    private val imageFiles = ArrayList<File>()

    private lateinit var tvSubDocType: TextView
    private lateinit var tvDescription: TextView

    // Views of fragment_submit_documents
    private val takeNewPhoto: TextView get() = requireView().findViewById(R.id.takeNewPhoto)
    /**
     * Each access looks the view up again through requireView, which throws when the fragment has
     * no view, so these may only be read while the view exists.
     */
    private val recyclerViewImage: RecyclerView get() = requireView().findViewById(R.id.recyclerViewImage)
    private val buttonSubmit: Button get() = requireView().findViewById(R.id.buttonSubmit)
    private val loading: View get() = requireView().findViewById(R.id.loading)

    // The names this screen calls the host activity, the preferences and the documents' members by
    private val navigationActivity get() = baseActivity
    /**
     * May be null; both photo-limit checks force it with !!.
     */
    private fun maximusPrefs() = session
    /**
     * Largest number of photos the add button allows; compared against the preview adapter's item
     * count.
     */
    private val AppPrefs.photoLimit get() = getMaxImagesAllowable()
    /**
     * Path of the photo's file; for a newly picked gallery image it is also where the rotated JPEG
     * is written.
     */
    private fun Photo.path(context: Context?) = getPath(context)

    companion object {

        fun getTag(): String {
            return TAG
        }

        private val TAG = ReviewFragment::class.java.simpleName

        // Builds the fragment for one document type and subtype; codeSource selects camera or
        // gallery mode with the same values captureMode uses.
        fun newInstance(selectedDocumentType: CodeGroup, selectedDocumentSubtype: CodeEntry, codeSource: Int): ReviewFragment {
            val fragment = ReviewFragment()
            // Kept in the arguments too, so onCreate reads them again when the system recreates the fragment.
            fragment.arguments = Bundle().apply {
                putStringArray("documentType", arrayOf(selectedDocumentType.code, selectedDocumentType.value))
                putStringArray("documentSubtype", arrayOf(selectedDocumentSubtype.code, selectedDocumentSubtype.value))
                putInt("captureMode", codeSource)
            }
            // These values live in the companion object, so every instance shares them and the
            // latest newInstance call overwrites them for all; onCreate sets them from the arguments.
            ReviewFragment.setSubDocTypeLabel(selectedDocumentSubtype.value)
            captureMode = codeSource

            return fragment
        }

        // Shown in the subtype header by onViewCreated; empty until newInstance or onCreate sets
        // it.
        private var subDocTypeLabel : String = ""
        // 101: camera, 102: gallery
        private var captureMode = 0

        fun setSubDocTypeLabel(typelabel : String){
           subDocTypeLabel = typelabel
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_submit_documents, container, false)
    }

    /**
     * Sets the host toolbar to header mode with a cancel button and no back button, then fills the
     * header and instruction texts from the shared label and capture mode; any other mode value
     * leaves the layout's default texts in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.photoSubmissionScreen)
        navigationActivity?.setToolbarTitle(getString(R.string.photos_title))
        navigationActivity?.setHeaderMode(true)
        navigationActivity?.setCancelButtonVisible(true)
        navigationActivity?.setBackButtonVisible(false)

        tvSubDocType = view.findViewById(R.id.missingInfo_subdocType)
        tvDescription = view.findViewById(R.id.missingInfoDescription)

        tvSubDocType.text = subDocTypeLabel

        if (captureMode == 101){
            takeNewPhoto.text = getString(R.string.take_another_photo)
            tvDescription.text = getString(R.string.take_a_photo_instructions)
        }else if (captureMode == 102){
            takeNewPhoto.text = getString(R.string.choose_another_photo_button)
            tvDescription.text = getString(R.string.choose_a_photo_instructions)
        }
    }

    /**
     * Restores type, subtype, label and mode from the arguments; the !! calls mean the fragment
     * must be created through newInstance, or a NullPointerException is thrown here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        documentManager = DocumentManager.getInstance(activity)
        // Each array holds the code at index 0 and the value at index 1, in the order newInstance
        // stored them.
        arguments!!.getStringArray("documentType")!!.let { selectedDocumentType = CodeGroup(it[0], 1, it[1], null) }
        arguments!!.getStringArray("documentSubtype")!!.let { selectedDocumentSubtype = CodeEntry(it[0], 1, it[1]) }
        setSubDocTypeLabel(selectedDocumentSubtype.value)
        captureMode = arguments!!.getInt("captureMode")
        // A text opt-in sheet the system recreated with this screen gets its callbacks again.
        (childFragmentManager.findFragmentByTag(OptInDialog::class.simpleName) as? OptInDialog)?.let {
            it.onSubmit = ::submitDocuments
            it.onDismiss = ::onTextOptInPromptDismiss
        }
    }

    /**
     * Runs each time the screen comes back, including after the camera or gallery returns, so the
     * preview matches documentManager's list as it stands at that moment.
     */
    override fun onResume() {
        super.onResume()

        recyclerViewImage.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Both lists are emptied first so a second resume does not list every document twice.
        imagePaths.clear()
        imageFiles.clear()
        for (doc in documentManager.documents) {
            imagePaths.add(doc.image.path(activity))
            val file = File(doc.image.path(activity))
            imageFiles.add(file)
        }


        // This line only enables; with no images the button keeps whatever state it already had.
        if(imagePaths.isNotEmpty()) buttonSubmit.isEnabled = true
        // A fresh adapter is built on every resume; whatever the adapter reports through this
        // callback disables submitting, and the callback's argument is ignored.
        recyclerViewImage.adapter = PhotoPreviewAdapter(context!!, imagePaths, imageFiles) { _ ->
            buttonSubmit.isEnabled = false
        }
        (recyclerViewImage.adapter as PhotoPreviewAdapter).photoClickListener = this@ReviewFragment
        // Listeners are set again on every resume; setOnClickListener replaces the earlier ones,
        // so one tap is handled once.
        setupListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        when (requestCode) {

            // 102: image picked from the gallery
            102 -> if (data != null) {

                // A picked item that cannot be read adds no document.
                val photoFilePath = FileUtils.getPath(context, data.data) ?: return

                // The rotation is read from the original file's metadata, which the decoded bitmap
                // does not carry.
                val exifInterface = ExifInterface(photoFilePath)
                val orientation = exifInterface.getRotationDegrees()


                // The new Document supplies the output path; it is added to the manager only after
                // its JPEG has been written completely.
                val doc = Document()
                // A file that does not decode as an image adds no document.
                val bitmap = BitmapFactory.decodeFile(photoFilePath, BitmapFactory.Options()) ?: return

                var out: FileOutputStream? = null

                try {
                    // The rotated copy goes to the new document's own path; the picked file itself
                    // is not changed.
                    out = FileOutputStream(doc.image.path(context))
                    val matrix = Matrix()
                    // The image is turned by the EXIF rotation: 0, 90, 180 or 270 degrees.
                    matrix.setRotate(orientation.toFloat())
                    // With filtering on the resampling is smoothed; a 90 or 270 degree turn swaps
                    // width and height, e.g. a 3000x4000 bitmap becomes 4000x3000.
                    val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

                    // JPEG quality 99 out of 100; a failed write (storage full) ends as an IOException.
                    if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 99, out)) throw IOException("JPEG not written")


                    out.flush()
                    out.close()

                    System.gc()
                    // Both full-size bitmaps are released once the JPEG is on disk.
                    bitmap.recycle()
                    rotatedBitmap.recycle()

                } catch (e: IOException) {
                    Timber.e(e)
                    // The stream is closed, and no document with a missing or partial image is added.
                    out?.close()
                    return
                }

                // When the fragment resumes, onResume lists this document together with the
                // earlier ones.
                DocumentManager.getInstance(context).addDocument(doc)
            }

        }


    }


    /**
     * Wires the two buttons; the submit button starts the opt-in step rather than uploading
     * directly.
     */
    private fun setupListeners() {

        // A null transformation shows the label as written instead of the button style's default
        // capitalization.
        buttonSubmit.setTransformationMethod(null)
        buttonSubmit.setOnClickListener {
            AnalyticsTracker.DEFAULT.trackButtonClick(
                ScreenNames.DEFAULT.photoSubmissionScreen,
                "submission.submit"
            )

            // The button is made unclickable while the sheet is up; a dismiss, a failed upload or
            // a handled response makes it clickable again.
            showTextOptInPrompt()
            buttonSubmit.setClickable(false)
        }

        takeNewPhoto.setOnClickListener {
            AnalyticsTracker.DEFAULT.trackButtonClick(
                ScreenNames.DEFAULT.photoSubmissionScreen,
                "submission.take_new_photo"
            )

            if (captureMode == 101) {
                // Adding is allowed only while the preview holds fewer items than the limit; e.g.
                // with a limit of 5 and 5 photos listed, the dialog appears with <0> in its
                // message replaced by 5.
                if (recyclerViewImage.adapter!!.itemCount < maximusPrefs()!!.photoLimit) {
                    val scanDocumentIntent = Intent(activity, DocumentScannerActivity::class.java)
                    // Request code 101 is the same value as camera capture mode.
                    startActivityForResult(scanDocumentIntent, 101)
                } else
                    UiHelper.showMessageDialog(activity!!, getString(R.string.max_photos_alert_message).replace("<0>",maximusPrefs()!!.photoLimit.toString()), CameraModeDismissAction, null, R.string.max_photos_alert_title)

            } else if (captureMode == 102) {

                if (recyclerViewImage.adapter!!.itemCount < maximusPrefs()!!.photoLimit) {
                    // ACTION_PICK with an image MIME type lets the user choose an image; the
                    // result comes back to onActivityResult under request code 102.
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                    photoPickerIntent.type = "image/*"
                    startActivityForResult(photoPickerIntent, 102)
                } else UiHelper.showMessageDialog(activity!!, getString(R.string.max_photos_alert_message).replace("<0>",maximusPrefs()!!.photoLimit.toString()), GalleryModeDismissAction, null, R.string.max_photos_alert_title)
            }
        }
    }

    /**
     * The sheet is shown under the class's simple name as tag, the same tag onCreate uses to find
     * it and attach the callbacks again after recreation.
     */
    private fun showTextOptInPrompt() {
        val fragment = OptInDialog.create(::submitDocuments, ::onTextOptInPromptDismiss)
        fragment.show(childFragmentManager, OptInDialog::class.simpleName)
    }

    /**
     * The button is looked up through the nullable view, so a dismiss that arrives after the view
     * is gone does nothing.
     */
    private fun onTextOptInPromptDismiss() {
        view?.findViewById<Button>(R.id.buttonSubmit)?.isClickable = true
    }

    /**
     * Called by the opt-in sheet with the user's SMS consent and phone number, either of which may
     * be null; it sends one document entry for the selected type, subtype and capture mode,
     * together with every current document image.
     */
    private fun submitDocuments(smsConsentInd: Boolean?, smsPhoneNumber: String?) {
        showLoading(loading)
        // Clears accessibility focus from the button while the upload runs.
        buttonSubmit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
        // Stays empty for any mode other than 101 or 102.
        var modeOfCapture = ""
        if (captureMode == 101) {
            modeOfCapture = "CAMERA"
        } else if (captureMode == 102) {
            modeOfCapture = "GALLERY"
        }
        Timber.d("modeOfCapture $modeOfCapture")

        // Build request
        val documentTypeRequest = DocumentTypeRequest(selectedDocumentType.code, selectedDocumentType.value)
        val subtypeRequest = DocumentSubtypeRequest(selectedDocumentSubtype.code, selectedDocumentSubtype.value)
        val documentRequest = DocumentRequest(documentTypeRequest, subtypeRequest, modeOfCapture)

        // getUser must return a user here or the !! below throws; the SMS choice is written onto
        // that same profile object before it is sent, and the language falls back to the session's
        // current language and then to en.
        val applicantProfile = RequestHolder.Companion.getUser()
        val language = RequestHolder.Companion.getUser()?.language ?: session?.getCurrentLanguage() ?: "en"
        applicantProfile!!.setSmsConsentInd(smsConsentInd)
        applicantProfile.setSmsPhoneNumber(smsPhoneNumber)

        val deviceData = DeviceData()
        val now = DateTime.now()
        // Only the calendar date comes from now; the time part is literal midnight text in the
        // pattern, so every submission made on one day carries the same timestamp.
        val submittedAt = DateFormatter.DEFAULT.formatDate("yyyy-MM-dd'T00:00:00.000Z'", now)
        val submitDocumentRequest = SubmitDocumentRequest(
            applicantProfile,
            deviceData,
            listOf(documentRequest),
            language,
            submittedAt,
            "1.9"
        )

        // Prepare images
        val imageEncryptor = ImageEncryptor(context!!)
        val parts = mutableListOf<MultipartBody.Part>()
        // Each document becomes one part named images with a random UUID file name, so names do
        // not repeat; the bytes are the encrypted form, still labeled image/jpeg, and encryption
        // runs on the calling thread before the upload is subscribed.
        for (doc in documentManager.documents) {
            val encryptedBytes = imageEncryptor.encryptPhoto(doc.image)
            val requestFile = RequestBody.create(MediaType.parse("image/jpeg"), encryptedBytes)
            val body = MultipartBody.Part.createFormData("images", UUID.randomUUID().toString() + ".jpg", requestFile)
            parts.add(body)
        }

        // The upload runs on the IO scheduler and its result is handled on the main thread; on any
        // error the loader is hidden, a generic error dialog is shown and submit becomes clickable
        // again.
        val disposable = apiService!!
            .submit(submitDocumentRequest, parts)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loading
            }
            .subscribe({ submitResponse: DefaultResponse? ->
                handleSubmitResult(submitResponse)
            }
            ) { error: Throwable? ->
                hideLoading(loading)
                ErrorDialogs.showError(activity as AppCompatActivity, ResponseException())
                buttonSubmit.setClickable(true)

            }
        // Registered with disposables so the request is tied to that container's lifetime.
        disposables.add(disposable)
    }

    /**
     * On acceptance the success screen is built before the documents are cleared, because it reads
     * documentManager.documents.size for its count; clearing first would pass 0.
     */
    private fun handleSubmitResult(submitResponse: DefaultResponse?) {
        buttonSubmit.isClickable = true
        // 400100: submission accepted
        if (submitResponse != null && submitResponse.responseCode == 400100) {
            showSuccessScreen()
            documentManager.clear(context)
            val maximusPrefs = AppPrefs.getInstance(context)
            // Records in the stored preferences that the submission is complete.
            maximusPrefs.setDocumentsSubmissionCompleted(true)
        } else {
            // Any other response code, or a null response, shows an error built from that
            // response; the loader stays visible only on the success path.
            hideLoading(loading)
            ErrorDialogs.showError(activity as AppCompatActivity, ResponseException(submitResponse))
        }
    }

    /**
     * Replaces the root container with the success screen and records the change on the back stack
     * under the same tag.
     */
    private fun showSuccessScreen() {
        val successFragment : SubmittedDocumentsFragment = SubmittedDocumentsFragment.newInstance(selectedDocumentSubtype, documentManager.documents.size)

        val transaction = navigationActivity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.rootContainer, successFragment, SubmittedDocumentsFragment.tag)
        fragmentManager?.let {
            transaction?.addToBackStack(SubmittedDocumentsFragment.tag)
        }
        transaction?.commit()
    }




    /**
     * Called by the preview adapter with the tapped thumbnail and its index; opens the full-screen
     * viewer at that index.
     */
    override fun onPhotoClick(imageView: ImageView, position: Int) {
        if (imageView != null) {
            AnalyticsTracker.DEFAULT.trackButtonClick(
                ScreenNames.DEFAULT.photoSubmissionScreen,
                "submission.zoom"
            )
            openImageViewer(position, imageView)
        }
    }


    /**
     * Each viewer page loads its file scaled to fit within 1000x1500 with the aspect ratio kept;
     * e.g. a 3000x4000 photo is shown at 1000x1333.
     */
    private fun loadPosterImage(imageView: ImageView, image: File?) {
        Picasso.get().load(image!!).resize(1000, 1500).centerInside().into(imageView)
    }

    /**
     * The viewer pages through imageFiles, so its positions match the adapter's, since both are
     * built from the same lists.
     */
    private fun openImageViewer(position: Int, imageView: ImageView) {
        val builder = StfalconImageViewer.Builder<File>(activity, imageFiles, ::loadPosterImage)
        builder.withStartPosition(position)
            .withTransitionFrom(imageView)
            .withBackgroundColor(Color.WHITE)
            .withImageChangeListener(NoOpPageListener)
            .withDismissListener {

                // On close the adapter is rebuilt and scrolled back to the thumbnail the viewer
                // was opened from, not to the last page viewed.
                recyclerViewImage.adapter = PhotoPreviewAdapter(context!!, imagePaths, imageFiles){ _ ->
                    buttonSubmit.isEnabled = false
                }
                (recyclerViewImage.adapter as PhotoPreviewAdapter).photoClickListener = this
                recyclerViewImage.scrollToPosition(position)
            }.show()
    }

}

/**
 * Dismiss action for the camera-mode limit dialog; it does nothing.
 */
private object CameraModeDismissAction : Function0<Unit> {
    override fun invoke() {}
}

/**
 * Dismiss action for the gallery-mode limit dialog; it does nothing.
 */
private object GalleryModeDismissAction : Function0<Unit> {
    override fun invoke() {}
}
