/*
 * Shows the assistor's instructions for photographing a client's document, and opens the document
 * scanner when the take-a-photo text is tapped. onViewCreated sets up the header and then binds
 * the views, filling them from string resources and the session's client name. A tap clears the
 * DocumentManager and checks storage and camera permissions. If any permission is missing, all
 * three are requested; once they are granted, the scanner starts with request code 101. When the
 * scanner reports a saved image, this screen is replaced by AssistorSubmitDocumentsFragment.
 */
package com.quavavia.missinginformation.fragments

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quavavia.missinginformation.common.AppPrefs
import com.quavavia.missinginformation.common.UiHelper
import com.quavavia.missinginformation.scanner.models.DocumentManager
import com.quavavia.missinginformation.documentScanner.activity.DocumentScannerActivity
import com.quavavia.missinginformation.nysoh.R
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity

class AssistorSubmissionFragment : BaseFragment() , View.OnClickListener {

    /**
     * Only a value of 0 lets the scanner launch, whether from a tap or from a granted permission
     * result.
     */
    private var launchState= 0
    /**
     * Filled in bindViews in a fixed order that populateTexts and onClick rely on by index, so
     * adding or reordering views means updating those indexes.
     */
    private val imageViews = ArrayList<ImageView>()
    private val textViews = ArrayList<TextView>()
    /**
     * Set in bindViews from the session's first and last name joined by a space.
     */
    lateinit var clientName: String


    @TargetApi(Build.VERSION_CODES.M)
    private fun checkPermissionsAndLaunch() {
        // This runs on every tap, before the permission check, so the document manager starts a
        // new submission even when the launch waits for a permission prompt.
        val documentManager = DocumentManager.getInstance(context)
        documentManager.clear(context)
        // On API 23 and up, the first missing permission requests all three under code 2 and
        // returns, so the launch then happens only in onRequestPermissionsResult. Below API 23
        // only launchState gates the launch.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=  PackageManager.PERMISSION_GRANTED ) {
                requestPermissions( arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA), 2)
                return
            } else if (activity?.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions( arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA), 2)
                return
            } else if (activity?.checkSelfPermission( Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED) {
                requestPermissions( arrayOf( Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.CAMERA), 2)
                return
            } else if (launchState != 0) {
                return
            }
        } else if (launchState != 0) {
            return
        }
        launchScanner()
    }
    private fun launchScanner() {
        // Request code 101 is the one onActivityResult matches to continue the flow.
        startActivityForResult(Intent(activity, DocumentScannerActivity::class.java), 101)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result arrays are empty when the permission request was interrupted
        if (requestCode == 2 && grantResults.size >= 3 && grantResults[0] == 0 && grantResults[1] == 0 && grantResults[2] == 0) {
            if (launchState == 0){
                launchScanner()
            }
        }
        else{
            // Reached for a denial, for an interrupted request, and for any request code other
            // than 2.
            UiHelper.showMessageDialog(context!!, R.string.camera_access_denied_instructions, title = R.string.camera_access_denied_title)
        }
    }


    private fun setupHeader() {
        val actionBarTitle: TextView = requireView().findViewById(R.id.actionBarTitle)
        actionBarTitle.text = getString(R.string.how_to_submit_a_document)

        val ibBack: ImageView = requireView().findViewById(R.id.backButton)
        ibBack.visibility = View.VISIBLE

        val txtCancel:TextView = requireView().findViewById(R.id.cancelButton)
        txtCancel.visibility = View.VISIBLE

        // Back finishes the whole hosting activity rather than popping a fragment.
        ibBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                assistorFlowSubmissionActivity?.finish()
            }
        })

        txtCancel.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The first lambda marks the session as cancelled from the assistor flow, resets
                // the mode to AcceptedTerms and reopens onboarding before finishing this activity.
                // The empty lambda leaves the user on this screen.
                UiHelper.showMessageDialog(
                    activity as AppCompatActivity,
                    R.string.cancel_submission_warning_message,
                    {
                        session?.setCancelFromAssistorFlow(true)
                        session?.setCurrentMode(AppPrefs.AppMode.AcceptedTerms)
                        val intent = Intent(activity as AppCompatActivity, OnboardUserActivity::class.java)
                        // CLEAR_TOP removes activities above an existing OnboardUserActivity in
                        // the task, so returning to onboarding does not stack a new copy on the
                        // flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        (activity as AppCompatActivity).finish()
                    }, {}, null, true, null, R.string.leave, R.string.stay)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupHeader()
        bindViews()
    }

    fun bindViews(){
        // A view made again (back from the next screen) is bound afresh, not after the old one.
        imageViews.clear()
        textViews.clear()
        clientName = "${session?.clientFirstName} ${session?.clientLastName}"

        // These lookups are discarded. Each `as` cast throws if the view is null or the id is
        // missing, so bindViews must run only after onCreateView has inflated the layout.
        view?.findViewById<LinearLayout>(R.id.privacyView) as LinearLayout
        view?.findViewById<LinearLayout>(R.id.bannerView) as LinearLayout
        // The banner image is collected, but nothing shown sets it.
        imageViews.add(view?.findViewById<ImageView>(R.id.imgBanner) as ImageView)

        // The order of these calls fixes the indexes: 0 client_name, 1 client_name_value, and so
        // on up to 5 take_a_photo and 8 submit_doc.
        textViews.add(view?.findViewById<TextView>(R.id.client_name) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.client_name_value) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.id_proofing_forms_type) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.takephoto) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.camera_instructions) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.take_a_photo) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.camera_privacy_title) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.privacy_statement_description) as TextView)
        textViews.add(view?.findViewById<TextView>(R.id.submit_doc) as TextView)

        // Only index 5, the take_a_photo text, gets a listener, which matches the id that onClick
        // checks.
        textViews[5].setOnClickListener(this)

        populateTexts()
    }

    /**
     * The texts are skipped while detached from an activity, because getString needs an attached
     * context. Indexes 0 to 7 are set; index 8, submit_doc, keeps its layout text.
     */
    fun populateTexts() {
        if (activity != null) {
            textViews[0].text = getString(R.string.client_name)
            textViews[1].text = clientName
            textViews[2].text = getString(R.string.id_proofing_forms_type)
            textViews[3].text = getString(R.string.take_a_photo)
            textViews[4].text = getString(R.string.camera_instructions)
            textViews[5].text = getString(R.string.take_a_photo)
            textViews[6].text = getString(R.string.camera_privacy_title)
            textViews[7].text = getString(R.string.privacy_statement_description)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101){
            if (data != null) {
                // A cancelled scan, missing data, or a false or absent extra leaves the user on
                // this screen.
                val fileWritten = data.getBooleanExtra("image_saved_successfully", false)
                if (fileWritten) {
                    val transaction = assistorFlowSubmissionActivity?.supportFragmentManager?.beginTransaction()
                    // The fragment is given 101, the same scanner request code, when created.
                    transaction?.replace(R.id.rootContainer, AssistorSubmitDocumentsFragment.newInstance(101), AssistorSubmitDocumentsFragment.tag)
                    // A back-stack entry is added only when this fragment is nested in a parent
                    // fragment. Otherwise back does not return here.
                    if (parentFragment != null) {
                        transaction?.addToBackStack(AssistorSubmitDocumentsFragment.tag)
                    }
                    transaction?.commit()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_assistor_submission_selection,
            container, false)}


    companion object {
        /**
         * Equals "AssistorSubmissionFragment", the class's simple name.
         */
        val TAG: String = AssistorSubmissionFragment::class.java.simpleName
        fun newInstance() = AssistorSubmissionFragment()
    }

    override fun onClick(view: View?) {
        // The `!!` throws if the click arrives with a null view.
        if (view!!.id == R.id.take_a_photo) {
            checkPermissionsAndLaunch()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
