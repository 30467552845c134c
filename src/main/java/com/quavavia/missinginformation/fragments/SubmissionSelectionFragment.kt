/*
 * Offers two ways to supply a document image, the scanner activity or the gallery picker, and
 * opens the review screen once an image is stored. Tapping one of the two option rows sets
 * selectedSource and restyles the rows. Tapping bt_takephoto runs a permission check. When the
 * permissions are granted, it starts the chosen activity. Otherwise it requests them, and
 * onRequestPermissionsResult resumes the same branch. onActivityResult opens the review screen
 * after the scanner reports a save (101), or after a picked image is decoded, rotated and written
 * as a JPEG into a new Document (102). The view lists are filled in a fixed order by bindViews,
 * and every other method reads them by index.
 */
package com.quavavia.missinginformation.fragments

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.documentScanner.activity.DocumentScannerActivity
import com.quavavia.missinginformation.model.CodeEntry
import com.quavavia.missinginformation.model.CodeGroup
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.scanner.models.Document
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.scanner.models.FileUtils
import androidx.exifinterface.media.ExifInterface
import timber.log.Timber
import java.io.FileOutputStream
import java.io.IOException

class SubmissionSelectionFragment : BaseFragment(), View.OnClickListener  {
    /**
     * Found in bindViews and made visible by both show…Options methods, so it keeps its layout
     * state until the user picks a source.
     */
    lateinit var expandView: LinearLayout

    /**
     * Must be non-null, together with selectedDocumentType, for either onActivityResult branch to
     * go on; createInstance sets it, and onCreate sets it again from the arguments.
     */
    private var selectedDocumentSubtype: CodeEntry? = null
    private var selectedDocumentType: CodeGroup? = null
    /**
     * 0 means the scanner and 1 means the gallery. It starts at 0, so pressing bt_takephoto before
     * picking a row follows the scanner path.
     */
    private var selectedSource = 0
    /**
     * Index 0 is the camera row and index 1 is the album row, both in this list and in
     * optionViews.
     */
    private val optionLayouts = ArrayList<LinearLayout>()
    /**
     * Index 0 is the camera icon, 1 the album icon and 2 the banner image; the order comes from
     * bindViews.
     */
    private val optionIcons = ArrayList<ImageView>()
    private val optionViews = ArrayList<View>()
    /**
     * Indices follow the adds in bindViews: 0 tv_photo, 1 tv_album, 2 bt_takephoto, 3 takephoto, 4
     * textDescription, 5 tv_docType, 6 docSubmitting, 7 chooseMethod, 8 privacyTitle, 9
     * privacyDesc, 10 submit_doc.
     */
    private val optionTexts = ArrayList<TextView>()

    /**
     * First clears the DocumentManager through the reset extension. It then checks write storage,
     * read storage and camera in that order. The first missing one triggers a request under code 2
     * and returns, and the answer arrives in onRequestPermissionsResult. Below M there are no
     * runtime permissions, so the chosen activity opens directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestTakePhotoPermissions() {
        DocumentManager.getInstance(context).reset(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission
            if (activity?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // All three are requested even when only one is missing. The grant array therefore
                // always has three entries in the order onRequestPermissionsResult reads them.
                requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 2)
                return
            }

            // Read external storage permission
            if (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 2)
                return
            }

            // Camera permission
            if (activity?.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), 2)
                return

            } else {
                // With every permission held, source 0 opens the scanner and 1 the gallery; any
                // other value opens nothing.
                if (selectedSource == 0) {
                    openDocumentScanner()
                } else if (selectedSource == 1) {
                    openGalleryPicker()
                }
            }
        } else if (selectedSource == 0) {
            openDocumentScanner()
        } else if (selectedSource == 1) {
            openGalleryPicker()
        }
    }

    /**
     * Reached from onClick when selectedSource is 1. It clears the DocumentManager and checks only
     * the two storage permissions, requesting both under code 3; the camera is not checked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPickPhotoPermissions() {
        DocumentManager.getInstance(context).reset(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission
            if (activity?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                return
            }
            // Read external storage permission
            if (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE), 3)
                return
            } else {
                // Unlike the take-photo path, any source other than 0 goes to the gallery here.
                if (selectedSource == 0) {
                    openDocumentScanner()
                } else {
                    openGalleryPicker()
                }
            }
        } else {
            if (selectedSource == 0) {
                openDocumentScanner()
            } else {
                openGalleryPicker()
            }
        }
    }

    /**
     * The picked item's URI comes back in the result intent's data, and onActivityResult handles
     * it under code 102.
     */
    private fun openGalleryPicker() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, 102)
    }

    /**
     * Explicit intent to DocumentScannerActivity under code 101. onActivityResult then looks for
     * the boolean extra image_saved_successfully rather than the result code.
     */
    private fun openDocumentScanner() {
        val scannerIntent = Intent(
            activity,
            DocumentScannerActivity::class.java
        )
        startActivityForResult(scannerIntent, 101)
    }

    private fun showChoosePhotoOptions() {
        for (i in optionLayouts.indices) {
            if (i == 1) {
                optionLayouts[i].setBackgroundResource(R.drawable.selected_shape)
                optionIcons[i].setImageResource(R.drawable.ic_photo_library_white)
                optionTexts[i].setTextColor(Color.WHITE)
                optionViews[i].visibility = View.VISIBLE
                // Sets the spoken label for accessibility services and marks which row is active.
                optionTexts[i].contentDescription = "Choose a Photo selected"
            } else {
                optionLayouts[i].setBackgroundResource(R.drawable.unselected_shape)
                optionTexts[i].setTextColor(Color.BLACK)
                optionViews[i].visibility = View.GONE
                optionTexts[i].contentDescription = "Take a photo"
            }
        }

        expandView.visibility = View.VISIBLE
        optionIcons[0].setImageResource(R.drawable.ic_camera_alt)
        optionIcons[2].setImageResource(R.drawable.ic_gallery_upload)
        optionTexts[3].text =
            getString(R.string.choose_a_photo_title)
        optionTexts[2].text =
            getString(R.string.choose_a_photo_button)
        optionTexts[4].text =
            getString(R.string.choose_a_photo_description)
    }

    /**
     * Mirror of showChoosePhotoOptions with row 0 highlighted. Afterwards, icon 1 is reset and the
     * banner and texts 2 to 4 switch to camera wording.
     */
    private fun showTakePhotoOptions() {
        for (i in optionLayouts.indices) {
            if (i == 0) {
                optionLayouts[i].setBackgroundResource(R.drawable.selected_shape)
                optionIcons[i].setImageResource(R.drawable.ic_camera_alt_white)
                optionTexts[i].setTextColor(Color.WHITE)
                optionViews[i].visibility = View.VISIBLE
                optionTexts[i].contentDescription = "Take a Photo selected"

            } else {
                optionLayouts[i].setBackgroundResource(R.drawable.unselected_shape)
                optionTexts[i].setTextColor(Color.BLACK)
                optionViews[i].visibility = View.GONE
                optionTexts[i].contentDescription = "Choose a photo"
            }
        }
        expandView.visibility = View.VISIBLE
        optionIcons[1].setImageResource(R.drawable.ic_photo_library)
        optionIcons[2].setImageResource(R.drawable.ic_camera_capture)
        optionTexts[3].text =
            getString(R.string.take_a_photo)
        optionTexts[2].text =
            getString(R.string.take_a_photo_button)
        optionTexts[4].text =
            getString(R.string.camera_photo_instructions)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // grantResults is read by position, so indices 0, 1 and 2 must match the array sent
            // with request code 2: write storage, read storage, camera. A denial of any one, or
            // any other request code, or a cancelled request (empty results), falls through to the denied dialog.
            requestCode == 2 && grantResults.size == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED -> {
                if (selectedSource == 0) {
                    openDocumentScanner()
                } else if (selectedSource == 1) {
                    openGalleryPicker()
                }
            }
            // Code 3 carries two entries, write storage then read storage, matching
            // requestPickPhotoPermissions.
            requestCode == 3 && grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED -> {
                if (selectedSource == 0) {
                    openDocumentScanner()
                } else if (selectedSource == 1) {
                    openGalleryPicker()
                }
            }
            else -> UiHelper.showMessageDialog(
                context!!,
                R.string.camera_access_denied_instructions,
                title = R.string.camera_access_denied_title
            )
        }
    }

    /**
     * Sets the toolbar title on the host activity. bindViews must run here, after onCreateView,
     * because it looks up children of the fragment's view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getNavigationActivity()?.setToolbarTitle(
            getString(R.string.send_a_document_title)
        )
        bindViews()
    }

    /**
     * Each lookup is cast with as, so a missing id, or a fragment with no view, throws instead of
     * giving null. The order of the adds fixes the indices the rest of the class uses.
     */
    fun bindViews() {
        expandView = view?.findViewById<View>(R.id.expandViewll) as LinearLayout
        val layoutPrivacyTitle = view?.findViewById<View>(R.id.privacyView) as LinearLayout
        val layoutBanner = view?.findViewById<View>(R.id.bannerView) as LinearLayout

        optionLayouts.add(view?.findViewById<View>(R.id.lin_photo) as LinearLayout)
        optionLayouts.add(view?.findViewById<View>(R.id.lin_album) as LinearLayout)
        optionIcons.add(view?.findViewById<View>(R.id.im_camera) as ImageView)
        optionIcons.add(view?.findViewById<View>(R.id.im_album) as ImageView)
        optionIcons.add(view?.findViewById<View>(R.id.imgBanner) as ImageView)
        optionViews.add(view?.findViewById<View>(R.id.liner_photo) as View)
        optionViews.add(view?.findViewById<View>(R.id.liner_album) as View)
        optionTexts.add(view?.findViewById<View>(R.id.tv_photo) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.tv_album) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.bt_takephoto) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.takephoto) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.textDescription) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.tv_docType) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.docSubmitting) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.chooseMethod) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.privacyTitle) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.privacyDesc) as TextView)
        optionTexts.add(view?.findViewById<View>(R.id.submit_doc) as TextView)
        // Only the two option rows and bt_takephoto get this listener, and onClick branches on
        // exactly those three ids.
        optionLayouts[0].setOnClickListener(this)
        optionLayouts[1].setOnClickListener(this)
        optionTexts[2].setOnClickListener(this)
        // Must follow the adds, since populateLabels reads optionTexts up to index 10.
        populateLabels()

    }

    /**
     * Fills the static labels only while the fragment is attached to an activity. The last write
     * to index 5 replaces the doc_type label with the companion's documentSubtypeName.
     */
    fun populateLabels() {
        if (activity != null) {
            optionTexts[5].text =
                getString(R.string.doc_type)
            optionTexts[8].text =
                getString(R.string.camera_privacy_title)
            optionTexts[9].text =
                getString(R.string.camera_description)
            optionTexts[10].text =
                getString(R.string.submit_this_document)
            optionTexts[2].text =
                getString(R.string.take_a_photo)
            optionTexts[0].text =
                getString(R.string.take_a_photo_image)
            optionTexts[1].text =
                getString(R.string.choose_a_photo_image)
            optionTexts[6].text =
                getString(R.string.document_submitting)
            optionTexts[7].text =
                getString(R.string.choose_a_method)
            optionTexts[5].text =
                documentSubtypeName
        }
    }

    /**
     * resultCode is not checked. The scanner branch relies on its extra, and the gallery branch
     * relies on data being present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101) {
            // Type and subtype are only set through createInstance and its arguments; while either
            // is null the result is dropped.
            if (selectedDocumentType == null || selectedDocumentSubtype == null) {
                return
            }

            // With no data, or with the extra absent or false, the screen stays as it is.
            if (data != null && data.getBooleanExtra("image_saved_successfully", false)) {
                // The request code is passed on, so the review screen is told which source
                // produced the document.
                val reviewFragment =
                    ReviewFragment.newInstance(selectedDocumentType!!, selectedDocumentSubtype!!,
                        101)
                showFragment(
                    reviewFragment,
                    ReviewFragment.getTag(),
                    true
                )
            }
        } else if (requestCode == 102) {
            if (selectedDocumentType == null || selectedDocumentSubtype == null) {
                return
            }

            if (data == null) {
                Timber.d("data is null")
                return
            }

            // Resolves the URI returned by the picker to a file path so the image can be decoded
            // and its EXIF read; a picked item that cannot be read adds no document and opens no review.
            val filePath = FileUtils.getPath(context, data.data) ?: return

            // getRotationDegrees gives 0 when the file has no orientation tag, so an untagged
            // image is written unturned.
            val exif = ExifInterface(filePath)
            val rotation = exif.getRotationDegrees()

            // The new Document's image file, from getImage().getFile(context), becomes the output
            // of the JPEG write below.
            val newDocument = Document()

            // A file that does not decode as an image adds no document and opens no review.
            val bitmap = BitmapFactory.decodeFile(filePath, BitmapFactory.Options()) ?: return
            var out: FileOutputStream? = null

            try {
                out = FileOutputStream(newDocument.getImage().getFile(context))

                val matrix = Matrix()
                // The image is turned by the EXIF rotation: 0, 90, 180 or 270 degrees.
                matrix.setRotate(rotation.toFloat())

                // The filter flag smooths the turned pixels. For example, a 4000×3000 photo tagged
                // 90 degrees comes out 3000×4000; at 0 degrees the size is unchanged.
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // Written as JPEG at quality 99 into the file of the new Document; a failed write
                // (storage full) ends as an IOException.
                if (!rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 99, out)) throw IOException("JPEG not written")

                out.flush()
                out.close()

                System.gc()

                // Both bitmaps are recycled only after the write, because compress still reads
                // rotatedBitmap.
                bitmap.recycle()
                rotatedBitmap.recycle()
            } catch (e: IOException) {
                Timber.e(e)
                // The stream is closed, and no document with a missing or partial image is added.
                out?.close()
                return
            }

            // Reached only after the JPEG write succeeds, so the stored document always has its
            // image file written.
            DocumentManager.getInstance(context).addDocument(newDocument)

            val reviewFragment =
                ReviewFragment.newInstance(selectedDocumentType!!, selectedDocumentSubtype!!,
                    102)
            showFragment(reviewFragment, ReviewFragment.getTag(), true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Type and subtype are read from the arguments, so a fragment the system recreates has them too.
        arguments?.getStringArray("documentType")?.let { selectedDocumentType = CodeGroup(it[0], 1, it[1], null) }
        arguments?.getStringArray("documentSubtype")?.let {
            selectedDocumentSubtype = CodeEntry(it[0], 1, it[1])
            documentSubtypeName = it[1]
        }
    }

    /**
     * Inflated with attachToRoot false; the fragment manager adds the returned view to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_submission_selection, container, false)
    }

    /**
     * Row taps only set the source and restyle. The show…Options methods never read
     * selectedSource, so the order of the two steps in each branch does not matter. bt_takephoto
     * then calls the permission method for the current source.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lin_photo -> {
                selectedSource = 0
                showTakePhotoOptions()
            }
            R.id.lin_album -> {
                showChoosePhotoOptions()
                selectedSource = 1
            }
            R.id.bt_takephoto -> {
                when (selectedSource) {
                    0 -> requestTakePhotoPermissions()
                    1 -> requestPickPhotoPermissions()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // bindViews fills the lists again for the next view.
        optionLayouts.clear()
        optionIcons.clear()
        optionViews.clear()
        optionTexts.clear()
    }

    // The names this screen calls the host activity and the document store's members by
    private fun getNavigationActivity() = baseActivity
    private fun DocumentManager.reset(context: Context?) = clear(context)

    companion object {
        // Returned by the companion getTag, for use as a fragment transaction tag by callers.
        private val tag: String = SubmissionSelectionFragment::class.java.simpleName
        // Held in the companion, so one value is shared by every instance. The last write from
        // createInstance, setDocumentSubtypeName or onCreate is what populateLabels shows.
        private var documentSubtypeName = ""

        fun getTag(): String {
            return tag
        }

        /**
         * Type and subtype are written straight into the new instance's fields and its arguments,
         * and the subtype name into the shared companion value.
         */
        fun createInstance(selectedDocumentType: CodeGroup, selectedDocumentSubtype: CodeEntry, storedFlag: Boolean): SubmissionSelectionFragment {
            val fragment: SubmissionSelectionFragment = SubmissionSelectionFragment()

            // Logs the code and value of both the type and the subtype at debug level before they
            // are stored.
            Timber.d("Document Type: %s", selectedDocumentType.getCode())
            Timber.d("Document Type: %s", selectedDocumentType.getValue())

            Timber.d("Sub Document Type: %s", selectedDocumentSubtype.getCode())
            Timber.d("Sub Document Type: %s", selectedDocumentSubtype.getValue())

            setSelectedDocumentType(fragment, selectedDocumentType)
            setSelectedDocumentSubtype(fragment, selectedDocumentSubtype)
            fragment.arguments = Bundle().apply {
                putStringArray("documentType", arrayOf(selectedDocumentType.getCode(), selectedDocumentType.getValue()))
                putStringArray("documentSubtype", arrayOf(selectedDocumentSubtype.getCode(), selectedDocumentSubtype.getValue()))
            }

            setDocumentSubtypeName(selectedDocumentSubtype.getValue())

            setStoredFlag(storedFlag)

            return fragment
        }

        fun setStoredFlag(storedFlag: Boolean) {
        }

        // The companion may assign the private field directly. An instance set up only this way
        // has no arguments, so onCreate leaves the field as set here.
        fun setSelectedDocumentSubtype(fragment: SubmissionSelectionFragment, selectedDocumentSubtype: CodeEntry) {
            fragment.selectedDocumentSubtype = selectedDocumentSubtype
        }

        fun setSelectedDocumentType(fragment: SubmissionSelectionFragment, selectedDocumentType: CodeGroup) {
            fragment.selectedDocumentType = selectedDocumentType
        }

        // Changes the shared label for every instance whose labels are populated afterwards.
        fun setDocumentSubtypeName(name: String) {
            documentSubtypeName = name
        }
    }
}
