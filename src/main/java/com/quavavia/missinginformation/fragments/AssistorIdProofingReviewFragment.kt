/*
 * Shows an assistor the ID-proofing details saved in AppPrefs and, on submit, sends them along
 * with the scanned document images. Each image is compressed and then encrypted, and the encrypted
 * files are zipped and PUT to the upload URL held in the companion object. Only after that upload
 * returns HTTP 200 is the submission record posted through ApiClient. On success the confirmation
 * screen opens. The companion fields uploadUrl, zippedFilePath, submissionId and uploadFinished
 * are shared between every fragment instance and ZipUploadTask, and the upload URL and submission
 * ID must be set through the static setters before submit is tapped.
 */
package com.quavavia.missinginformation.fragments

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quavavia.missinginformation.api.ApiClient
import com.quavavia.missinginformation.api.Assistor
import com.quavavia.missinginformation.api.AssistorClient
import com.quavavia.missinginformation.api.DeviceData
import com.quavavia.missinginformation.api.DocumentRequestSub
import com.quavavia.missinginformation.api.ErrorDialogs
import com.quavavia.missinginformation.api.SubmissionRequest
import com.quavavia.missinginformation.api.SubmissionResponse
import com.quavavia.missinginformation.api.error.ResponseException
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.DateFormatter
import com.quavavia.missinginformation.common.ImageCompressor
import com.quavavia.missinginformation.common.ImageEncryptor
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.concurrent.ExecutionException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Uses mPrefs, mActivity, session, disposables, showLoading and hideLoading from BaseFragment.
 */
class AssistorIdProofingReviewFragment : BaseFragment() {

    /* Views of fragment_assistor_id_proofing_review */
    private val actionBarTitle: TextView get() = requireView().findViewById(R.id.actionBarTitle)
    /**
     * Like actionBarTitle above, each getter runs requireView().findViewById on every access, so
     * reading one before onCreateView returns or after onDestroyView throws IllegalStateException.
     */
    private val backButton: View get() = requireView().findViewById(R.id.backButton)
    private val cancelButton: TextView get() = requireView().findViewById(R.id.cancelButton)
    private val assistor_account_value: TextView get() = requireView().findViewById(R.id.assistor_account_value)
    private val assistor_name_value: TextView get() = requireView().findViewById(R.id.assistor_name_value)
    private val assistor_email_value: TextView get() = requireView().findViewById(R.id.assistor_email_value)
    private val assistor_phone_value: TextView get() = requireView().findViewById(R.id.assistor_phone_value)
    private val agency_name_value: TextView get() = requireView().findViewById(R.id.agency_name_value)
    private val client_account_value: TextView get() = requireView().findViewById(R.id.client_account_value)
    private val account_holder_name_value: TextView get() = requireView().findViewById(R.id.account_holder_name_value)
    private val client_dob_value: TextView get() = requireView().findViewById(R.id.client_dob_value)
    private val assistor_notes_value: TextView get() = requireView().findViewById(R.id.assistor_notes_value)
    private val editButton: View get() = requireView().findViewById(R.id.editButton)
    private val submit: Button get() = requireView().findViewById(R.id.submit)
    private val loading: View get() = requireView().findViewById(R.id.loading)

    /* Instance properties */
    private val requestCode = 101
    /**
     * Chunk size in bytes for both the BufferedInputStream and each read in zipFiles.
     */
    private val bufferSize = 2048
    /**
     * Set from the number of encrypted paths in zipAndSubmit and handed to the confirmation
     * screen.
     */
    private var documentCount = 0
    /**
     * After the loop in zipAndSubmit this holds the last document's original image path; only its
     * parent folder is used, as the place for the zip.
     */
    private lateinit var zippedFilePathDocument: String

    /* Properties */
    lateinit var clientFirstName: String
    /**
     * Like clientFirstName, these are assigned only in loadClientPreferences; reading one before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var clientLastName: String
    lateinit var clientName: String
    lateinit var clientAccountNumber: String
    lateinit var clientDOB: String
    lateinit var assistorFirstName: String
    lateinit var assistorLastName: String
    lateinit var assistorName: String
    lateinit var assistorAccountNumber: String
    lateinit var assistorEmail: String
    lateinit var agencyName: String
    lateinit var assistorPhone: String
    lateinit var assistorNotes: String

    /**
     * Assigned in zipAndSubmit, which always runs before showSubmissionResult reads it.
     */
    private lateinit var documentManager: DocumentManager
    /**
     * Created at the end of onViewCreated and dereferenced with !! in zipAndSubmit.
     */
    private var imageResizer: ImageCompressor? = null

    /**
     * Companion values outlive any one fragment, so ZipUploadTask, which has no fragment
     * reference, can read them, and other screens can set them before this one submits.
     */
    companion object {
        private const val TAG = "AssistorIDProofingReviewFragment"
        /**
         * Target of the PUT; it stays empty until setUploadUrl is called.
         */
        private var uploadUrl = ""
        private var zippedFilePath = ""
        /**
         * Sent unchanged in SubmissionRequest; the confirmation screen instead gets the
         * submissionId from the response.
         */
        private var submissionId = ""
        /**
         * Reset to false before each upload and set true by the task only on HTTP 200.
         */
        private var uploadFinished = false

        fun newInstance() = AssistorIdProofingReviewFragment()

        // Static setters and getters for companion object
        fun setUploadUrl(value: String) { uploadUrl = value }
        fun getUploadUrl(): String { return uploadUrl }
        fun setSubmissionId(value: String) { submissionId = value }
        fun setUploadFinished(value: Boolean) { uploadFinished = value }
        fun getZippedFilePath(): String { return zippedFilePath }
        fun getTag(): String { return TAG }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_assistor_id_proofing_review, container, false)
    }

    /**
     * The order matters: preferences must load before populateReviewViews reads the lateinit
     * fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        loadClientPreferences()
        populateReviewViews()
        setupClickListeners()
        imageResizer = ImageCompressor()
    }

    private fun setupActionBar() {
        actionBarTitle.text = getString(R.string.verify_id_proofing_information)
        backButton.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE

        // Back replaces this screen with AssistorSubmitDocumentsFragment, passing requestCode 101,
        // instead of popping the back stack.
        backButton.setOnClickListener {
            val transaction = mActivity?.supportFragmentManager?.beginTransaction()
            transaction?.replace(R.id.rootContainer, AssistorSubmitDocumentsFragment.newInstance(requestCode), AssistorSubmitDocumentsFragment.tag)
            // A back-stack entry is added only when this fragment sits inside a parent fragment.
            if (parentFragment != null)
                transaction?.addToBackStack(AssistorSubmitDocumentsFragment.tag)
            transaction?.commit()
        }

        // The first lambda records the cancel, resets the mode to AcceptedTerms and restarts
        // onboarding; the second lambda is empty, so that choice just closes the dialog.
        cancelButton.setOnClickListener {
            UiHelper.showMessageDialog(activity as AppCompatActivity, R.string.cancel_submission_warning_message, {
                mPrefs?.setCancelFromAssistorFlow(true)
                mPrefs?.setCurrentMode(AppPrefs.AppMode.AcceptedTerms)
                val intent = Intent(activity as AppCompatActivity, OnboardUserActivity::class.java)
                // With CLEAR_TOP, if an OnboardUserActivity is already in the task, the activities
                // above it are finished and it is brought to the front.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                (activity as AppCompatActivity).finish()
            }, {}, null, true, null, R.string.leave, R.string.stay)
        }
    }

    /**
     * mPrefs!! throws NullPointerException when BaseFragment has no prefs. The combined names are
     * first, a space, then last, so an empty first name "" with last name "Ann" gives " Ann".
     */
    private fun loadClientPreferences() {
        val prefs = mPrefs
        prefs!!.let {
            clientFirstName = it.clientFirstName
            clientLastName = it.clientLastName
            clientName = "${it.clientFirstName} ${it.clientLastName}"
            clientAccountNumber = it.clientAccountNumber
            clientDOB = it.clientDateOfBirth
            assistorFirstName = it.assistorFirstName
            assistorLastName = it.assistorLastName
            assistorName = "${it.assistorFirstName} ${it.assistorLastName}"
            assistorAccountNumber = it.assistorAccountNumber
            assistorEmail = it.assistorEmail
            agencyName = it.agencyName
            assistorPhone = it.assistorPhone
            assistorNotes = it.assistorNotes
        }
    }

    /**
     * The stored date of birth is shown as entered; it is converted to ISO only when the request
     * is built.
     */
    private fun populateReviewViews() {
        assistor_account_value.text = assistorAccountNumber
        assistor_name_value.text = assistorName
        assistor_email_value.text = assistorEmail
        assistor_phone_value.text = assistorPhone
        agency_name_value.text = agencyName
        client_account_value.text = clientAccountNumber
        account_holder_name_value.text = clientName
        client_dob_value.text = clientDOB
        assistor_notes_value.text = assistorNotes
    }

    private fun setupClickListeners() {
        editButton.setOnClickListener {
            val transaction = mActivity?.supportFragmentManager?.beginTransaction()
            transaction?.replace(R.id.rootContainer, AssistorIdProofingReviewEditFragment.newInstance(), AssistorIdProofingReviewEditFragment.getTag())
            if (parentFragment != null)
                transaction?.addToBackStack(AssistorIdProofingReviewEditFragment.getTag())
            transaction?.commit()
        }
        // Submit runs the whole upload-then-post chain on the main thread's click callback.
        submit.setOnClickListener {
            // Disabled at once so a second tap cannot start a second upload; every failure path
            // enables it again.
            submit.isEnabled = false
            showLoading(loading)
            // Reloaded so the request carries what is in preferences at tap time, not what was
            // read when the view was built.
            loadClientPreferences()
            zipAndSubmit()
        }
    }

    fun zipAndSubmit() {
        documentManager = DocumentManager.getInstance(activity)
        // A tap after a failed upload starts the list afresh, so no file goes into the zip twice.
        documentManager.getCompressedFilePaths().clear()
        // Each document image goes through ImageCompressor and then ImageEncryptor. Only the
        // second result is recorded for zipping.
        documentManager.getDocuments().forEach {
            // The original image path for this document, resolved through the context.
            val filePath = it.getImage().getPath(context)
            // Overwritten on each pass, so only the last document's path survives the loop.
            zippedFilePathDocument = filePath
            // The compressed copy's path is passed on to encryption.
            val resizedPath = imageResizer!!.compressImage(filePath)
            val imageEncryptor = ImageEncryptor(context!!)
            val encryptedFilePath = imageEncryptor.encryptFile(resizedPath)
            documentManager.addCompressedFilePath(encryptedFilePath)
        }

        // Holds only encrypted paths, in document order, because the list was cleared above.
        val compressedFilePathArray = documentManager.getCompressedFilePaths()
        documentCount = documentManager.getCompressedFilePaths().size
        // Only the path is built here. For a last image at /a/b/doc.jpg, the zip is
        // /a/b/<millis>_zipped_file.zip.
        val file = createZipFile(zippedFilePathDocument)
        val zipFilePath = file.absolutePath

        if (compressedFilePathArray?.size != 0 && compressedFilePathArray != null) {
            this.zipFiles(zipFilePath, compressedFilePathArray)
            // Set after zipFiles returns, even when zipFiles caught an error and deleted the file;
            // the task's read then throws IOException, so the upload counts as failed.
            zippedFilePath = zipFilePath
        }

        uploadFinished = false
        // Wait until the upload task has ended, with or without success; a task that throws (no
        // upload URL when the presubmission call failed) ends it as a failure.
        try {
            // get() blocks the calling thread until doInBackground ends. execute() with no
            // arguments passes an empty URL array, which doInBackground ignores.
            ZipUploadTask().execute().get()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        }

        // uploadFinished is set only by a 200 response: any other end shows the error and lets
        // the user submit again.
        if (!uploadFinished) {
            hideLoading(loading)
            ErrorDialogs.showError(activity as AppCompatActivity, ResponseException())
            submit.isEnabled = true
            return
        }
        // Reached only after a 200 response to the PUT.
        submitProofing()
    }

    /**
     * This is a nested class, not an inner one, so it cannot see fragment fields and reads only
     * the companion values uploadUrl, zippedFilePath and uploadFinished.
     */
    private class ZipUploadTask : AsyncTask<URL, Void, Long>() {
        /**
         * The returned 0L carries no meaning; success is reported only through uploadFinished.
         */
        override fun doInBackground(vararg params: URL): Long {
            uploadZip()
            return 0L
        }

        protected fun onUploadComplete(result: Long) {
        }

        /**
         * Sizes the array from file.length() converted to Int and fills it with one read call; the
         * stream is closed in finally, even when the read throws.
         */
        @Throws(IOException::class)
        fun readFileBytes(filePath: String): ByteArray {
            val file = File(filePath)
            val byteArray = ByteArray(file.length().toInt())

            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(file)
                inputStream.read(byteArray)
            } finally {
                inputStream?.close()
            }
            return byteArray
        }

        /**
         * Builds a fresh OkHttpClient for each upload and loads the whole zip into memory as the
         * request body.
         */
        fun uploadZip() {
            val client = OkHttpClient().newBuilder()
                .build()
            val mediaType = MediaType.parse("application/zip")
            var body: RequestBody? = null

            try {
                body = RequestBody.create(mediaType, readFileBytes(zippedFilePath))
            } catch (e: IOException) {
                e.printStackTrace()
                // No zip to send: uploadFinished stays false and the error shows.
                return
            }

            // url() throws IllegalArgumentException for an empty or malformed uploadUrl. That is
            // not an IOException, so it leaves doInBackground and reaches zipAndSubmit wrapped in
            // an ExecutionException.
            val request = Request.Builder()
                .url(uploadUrl)
                .method("PUT", body)
                .header("Content-Type", "application/zip")
                .build()
            try {
                // execute() is synchronous, which is allowed here because this runs on the task's
                // background thread.
                val response = client.newCall(request).execute()
                // Only exactly 200 counts; other success codes such as 201 or 204 leave
                // uploadFinished false.
                if (response.code() == 200) {
                    uploadFinished = true
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Runs on the main thread after doInBackground returns normally.
         */
        override fun onPostExecute(result: Long) {
            onUploadComplete(result)
        }
    }

    /**
     * Creates nothing on disk. If the name has no parent folder, parent is null and the path
     * starts with "null/".
     */
    fun createZipFile(fileName: String): File {
        val parentPath = File(fileName).parent
        val zipFilePath = parentPath + File.separator + System.currentTimeMillis() + "_" + "zipped_file" + ".zip"
        return File(zipFilePath)
    }

    /**
     * Writes one entry per path, in list order, each holding that file's bytes unchanged.
     */
    fun zipFiles(zipFile: String?, compressedFilePaths: ArrayList<String>) {
        try {
            val fos = FileOutputStream(zipFile)
            val out = ZipOutputStream(BufferedOutputStream(fos))
            val data = ByteArray(bufferSize)

            for (i in 0 until compressedFilePaths.size) {
                val fi = FileInputStream(compressedFilePaths[i])
                val origin = BufferedInputStream(fi, bufferSize)

                // The entry name is the text after the last "/". Two paths ending in the same file
                // name give duplicate entries, and ZipOutputStream throws ZipException for those,
                // which the catch below handles.
                val fileName = compressedFilePaths[i].substring(compressedFilePaths[i].lastIndexOf("/") + 1)

                val entry = ZipEntry(fileName)
                out.putNextEntry(entry)
                var count: Int

                // Copies in chunks of at most 2048 bytes until read returns -1; a 5000-byte file
                // goes out as 2048, 2048 and 904.
                do {
                    count = origin.read(data, 0, bufferSize)
                    if (count == -1) {
                        break
                    }
                    out.write(data, 0, count)
                } while (true)

                origin.close()
            }
            // Closing the ZipOutputStream writes the zip's central directory and closes the file
            // stream; without it the zip cannot be read.
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // A partial zip is removed, so it is never uploaded as if complete.
            File(zipFile).delete()
        }
    }

    /**
     * For the input "03/04/1990" the result is "1990-03-04T00:00:00.000Z" in English and
     * "1990-04-03T00:00:00.000Z" for "es". Both formats use the default time zone, so the day does
     * not shift. SimpleDateFormat is lenient by default, so month 13 rolls over into January of
     * the next year.
     */
    private fun convertDobToIso(dob: String): String {
        // Input is expected as entered: MM/dd/yyyy, or dd/MM/yyyy for "es". parse(String) reads
        // from the start and ignores the trailing time text, and throws ParseException if the
        // date part does not match.
        val simpleDateFormat = SimpleDateFormat(if (session?.currentLanguage == "es") "dd/MM/yyyy" else "MM/dd/yyyy")
        val initialDate = simpleDateFormat.parse("${dob}T00:00:00.000Z")
        return SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'").format(initialDate)
    }

    /**
     * The network call runs on the io scheduler and the result is delivered on the main thread.
     * Adding it to disposables lets onDestroy cancel it.
     */
    private fun submitProofing() {
        val request = buildProofingRequest()

        disposables.add(
            ApiClient
                .getApiService(context)
                .postSubmission(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        showSubmissionResult(response)
                    },
                    { _: Throwable? ->
                        hideLoading(loading)
                        // Any failure of the post, network or HTTP alike, shows the same generic
                        // error and enables submit again.
                        ErrorDialogs.showError(activity as AppCompatActivity, ResponseException())
                        submit.isEnabled = true
                    }
                )
        )
    }

    /**
     * Builds the SubmissionRequest from the fields loaded by loadClientPreferences and the
     * companion submissionId.
     */
    private fun buildProofingRequest(): SubmissionRequest {
        // Keeps only letters and digits, so "(555) 123-4567" becomes "5551234567".
        val filteredPhoneNumber = assistorPhone.replace("[^a-zA-Z0-9]".toRegex(), "")
        val assistor = Assistor(
            assistorAccountNumber,
            agencyName,
            assistorEmail,
            assistorFirstName,
            assistorLastName,
            assistorNotes,
            filteredPhoneNumber
        )
        val assistorClient = AssistorClient(
            clientAccountNumber,
            convertDobToIso(clientDOB),
            clientFirstName,
            clientLastName
        )
        val regMethod = "1.9"
        val deviceData = DeviceData()
        val documentObj = DocumentRequestSub("CAMERA")
        val documentList = listOf(documentObj)
        val dateTime = DateTime.now()
        // Only the current date is kept; any time of day gives that date followed by
        // T00:00:00.000Z.
        val createdAt = DateFormatter.DEFAULT.formatDate(
            "yyyy-MM-dd'T00:00:00.000Z'",
            dateTime
        )

        return SubmissionRequest(
            assistor,
            assistorClient,
            regMethod,
            deviceData,
            documentList,
            submissionId,
            createdAt
        )
    }

    /**
     * Documents are cleared only on success, so a failed attempt keeps them for another try.
     */
    private fun showSubmissionResult(response: SubmissionResponse) {
        documentManager.clear(context)
        val submissionId = response.submissionId
        val confirmationCode = response.responseCode
        // documentCount is the number of encrypted files zipped in zipAndSubmit.
        showConfirmationFragment(documentCount, submissionId, confirmationCode)
    }

    private fun showConfirmationFragment(documentCount: Int, submissionId: String, confirmationCode: String) {
        val transaction = mActivity?.supportFragmentManager?.beginTransaction()
        // Replaces this screen with the confirmation fragment, adding a back-stack entry only when
        // nested in a parent fragment.
        transaction?.replace(R.id.rootContainer, AssistorSubmittedFragment.Companion.newInstance(documentCount, submissionId, confirmationCode), AssistorSubmittedFragment.getFragmentTag())
        if (parentFragment != null) {
            transaction?.addToBackStack(AssistorSubmittedFragment.getFragmentTag())
        }
        transaction?.commit()
    }

    /**
     * clear() disposes the current subscriptions, so callbacks from an unfinished post never reach
     * a destroyed fragment. dispose() then makes the container dispose anything added to it later.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        disposables.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
