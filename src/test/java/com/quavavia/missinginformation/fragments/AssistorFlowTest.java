/*
 * Drives the assistor screens against the backend: AssistorFlowActivity is a three-page wizard
 * with pages 0, 1 and 2, and AssistorFlowSubmissionActivity hosts the photo, review, submit and
 * submitted fragments in rootContainer. Two pieces of state are shared across screens and are
 * reset in setUp: the DocumentManager singleton holding the scanned pages, and the upload URL kept
 * in the review fragment's companion. The backend records what it receives, and the tests read
 * that back with Backend.received or from its received/ URLs. They check the zip contents, the
 * posted JSON and the requests log. Helpers fill the wizard fields, set the date as the picker
 * would, and write a scanned page without running the scanner.
 */
package com.quavavia.missinginformation.fragments;

import static com.quavavia.missinginformation.testing.MemberScreens.acceptDialog;
import static com.quavavia.missinginformation.testing.MemberScreens.current;
import static com.quavavia.missinginformation.testing.MemberScreens.dialogMessage;
import static com.quavavia.missinginformation.testing.MemberScreens.idle;
import static com.quavavia.missinginformation.testing.MemberScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavavia.missinginformation.api.ApiClient;
import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.documentScanner.activity.DocumentScannerActivity;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.scanner.models.Document;
import com.quavavia.missinginformation.scanner.models.DocumentManager;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.ui.activities.AssistorFlowActivity;
import com.quavavia.missinginformation.ui.activities.AssistorFlowSubmissionActivity;
import com.quavavia.missinginformation.ui.views.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

/** The assistor flow: the 3-step wizard, then photos, review, upload and post against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistorFlowTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        // The flow's process-wide state: the documents of a submission and the upload URL
        DocumentManager.getInstance(context).clear(context);
        // An empty URL means no presubmission has answered yet; the upload test waits for it to
        // become non-empty.
        AssistorIdProofingReviewFragment.Companion.setUploadUrl("");
    }

    @Test
    public void wizardKeepsEachStepUntilItsDataIsValid() {
        FragmentActivity activity = Robolectric.setupActivity(AssistorFlowActivity.class);
        CustomViewPager pager = activity.findViewById(R.id.viewPager);

        // pat@ has no domain, so Next must keep the first page and show the email error.
        fillAssistor(activity, "pat@");
        activity.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(dialogMessage().contains(context.getString(R.string.wrong_email_format)));

        fillAssistor(activity, "pat@example.org");
        activity.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // A valid first page is copied into AppPrefs when Next is pressed.
        assertEquals("pat@example.org", AppPrefs.getInstance(context).getAssistorEmail());

        // instantiateItem returns the fragment the adapter already holds for page 1, so its
        // onDateSet can be called directly.
        ClientInfoFragment client = (ClientInfoFragment) pager.getAdapter().instantiateItem(pager, 1);
        // An account of only the AC prefix must be rejected.
        fillClient(activity, client, "AC");
        activity.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dialogMessage().contains(context.getString(R.string.wrong_client_info_format)));

        fillClient(activity, client, "AC1234567890");
        activity.findViewById(R.id.btnNext).performClick();
        idle();
        assertEquals(2, pager.getCurrentItem());
        // The picker's 1980, month 0, day 15 is stored as MM/dd/yyyy.
        assertEquals("01/15/1980", AppPrefs.getInstance(context).getClientDateOfBirth());

        ((TextView) activity.findViewById(R.id.assistorNotes)).setText("Client asked for help");
        // On the last page btnLogin saves the notes and starts the submission screen.
        activity.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssistorFlowSubmissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Client asked for help", AppPrefs.getInstance(context).getAssistorNotes());

        // On the review's edit screen a client account holding only the "AC" prefix keeps Save off
        FragmentActivity host = Robolectric.buildActivity(AssistorFlowSubmissionActivity.class, next).setup().get();
        // commitNow attaches the fragment at once, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, AssistorIdProofingReviewEditFragment.Companion.newInstance()).commitNow();
        ((TextView) host.findViewById(R.id.etAccountHolderAccount)).setText("AC");
        // With the account field holding only AC, Save stays off.
        assertFalse(host.findViewById(R.id.btnSave).isEnabled());
    }

    @Test
    public void photosAreZippedUploadedAndPostedThenTheTrackingNumberShows() throws Exception {
        FragmentActivity wizard = Robolectric.setupActivity(AssistorFlowActivity.class);
        CustomViewPager pager = wizard.findViewById(R.id.viewPager);
        fillAssistor(wizard, "pat@example.org");
        wizard.findViewById(R.id.btnNext).performClick();
        idle();
        fillClient(wizard, (ClientInfoFragment) pager.getAdapter().instantiateItem(pager, 1), "AC1234567890");
        wizard.findViewById(R.id.btnNext).performClick();
        idle();
        wizard.findViewById(R.id.btnLogin).performClick();
        FragmentActivity host = Robolectric.buildActivity(AssistorFlowSubmissionActivity.class,
                shadowOf(wizard).getNextStartedActivity()).setup().get();

        // Granted first so the photo button starts the scanner at once instead of asking for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.findViewById(R.id.take_a_photo).performClick();
        Intent scanner = shadowOf(host).getNextStartedActivity();
        assertEquals(DocumentScannerActivity.class.getName(), scanner.getComponent().getClassName());
        // Writes what an accepted scan leaves behind, then the result hands control back to the
        // host as the scanner would.
        scanDocument();
        shadowOf(host).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("image_saved_successfully", true));
        idle();
        // The presubmission call runs in the background and sets the upload URL when it answers.
        waitUntil(() -> !AssistorIdProofingReviewFragment.Companion.getUploadUrl().isEmpty());
        String submissionId = AssistorIdProofingReviewFragment.Companion.getUploadUrl().replaceAll(".*/", "");

        host.findViewById(R.id.continue_to_submit_button).performClick();
        idle();
        host.findViewById(R.id.submit).performClick();
        // Upload and post run in the background, so the test waits for the submitted screen
        // instead of idling once.
        waitUntil(() -> current(host) instanceof AssistorSubmittedFragment);

        assertEquals(submissionId, ((TextView) host.findViewById(R.id.tracking_number_value)).getText().toString());
        // Backend.start() returns the backend's base URL here, under which it serves what it
        // received.
        try (InputStream in = new URL(Backend.start() + "received/presubmission/" + submissionId + "/upload.zip").openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            // The first entry in the uploaded zip must have the Encrypted_ prefix.
            assertTrue(zip.getNextEntry().getName().startsWith("Encrypted_"));
        }
        JsonObject post = JsonParser.parseString(
                Backend.received("presubmission/" + submissionId + "/assistorSubmissionData.json")).getAsJsonObject();
        assertEquals("pat@example.org", post.getAsJsonObject("assistor").get("assistorEmail").getAsString());
        // The stored 01/15/1980 is posted as midnight UTC in ISO 8601 form.
        assertEquals("1980-01-15T00:00:00.000Z", post.getAsJsonObject("assistorClient").get("clientDob").getAsString());
    }

    @Test
    public void failedUploadOrPostShowsTheErrorAndAnotherTapSendsTheWholeZip() throws Exception {
        // Opened without the wizard, so AppPrefs holds none of the wizard's data.
        FragmentActivity host = Robolectric.setupActivity(AssistorFlowSubmissionActivity.class);
        scanDocument();
        // String.valueOf turns a missing log into the text null, which replace then empties, so
        // the offset is 0 when nothing has been logged yet.
        String requestsBefore = String.valueOf(Backend.received("requests.log")).replace("null", "");
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, AssistorIdProofingReviewFragment.Companion.newInstance()).commitNow();

        // No upload URL: the presubmission call failed.
        host.findViewById(R.id.submit).performClick();
        // No presubmission has set a URL, so submitting must fail with the failure message.
        idle();
        assertTrue(dialogMessage().contains(context.getString(R.string.submission_request_failure_message)));
        // The dialog is accepted so the next check reads a newly shown message, not this one.
        acceptDialog();

        // An upload URL the stand-in does not know answers 404.
        AssistorIdProofingReviewFragment.Companion.setUploadUrl(Backend.start() + "upload/unknown");
        host.findViewById(R.id.submit).performClick();
        idle();

        assertTrue(dialogMessage().contains(context.getString(R.string.submission_request_failure_message)));
        // Submit is enabled again after the failure, so another tap can retry.
        assertTrue(host.findViewById(R.id.submit).isEnabled());
        // The PUT was tried and nothing was posted after it
        assertEquals("PUT /upload/unknown\n", Backend.received("requests.log").substring(requestsBefore.length()));
        acceptDialog();

        // A known upload URL, while the REST server is down: the whole zip arrives, the post fails.
        AppPrefs.getInstance(context).setClientDateOfBirth("01/15/1980");
        JsonObject presubmission;
        // A presubmission fetched straight from the backend gives an upload URL and id that the
        // backend knows.
        try (InputStream in = new URL(Backend.start() + "presubmission").openStream()) {
            presubmission = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
        }
        AssistorIdProofingReviewFragment.Companion.setUploadUrl(presubmission.get("url").getAsString());
        // The REST calls now go to an address nothing answers on, while the upload URL still
        // points at the backend.
        System.setProperty(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:1/");
        // Clears the cached API service so the next call builds a client with the new base URL.
        AppState.clear("com.quavavia.missinginformation.api.ApiClient", "apiService");
        host.findViewById(R.id.submit).performClick();
        // Upload and post are asynchronous; the dialog marks the end.
        waitUntil(() -> dialogMessage() != null);

        assertTrue(dialogMessage().contains(context.getString(R.string.submission_request_failure_message)));
        assertTrue(host.findViewById(R.id.submit).isEnabled());
        try (InputStream in = new URL(Backend.start() + "received/presubmission/"
                + presubmission.get("submissionId").getAsString() + "/upload.zip").openStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            assertTrue(zip.getNextEntry().getName().startsWith("Encrypted_"));
            // A single entry and then the end of the zip: the whole zip arrived even though the
            // post failed.
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    public void screensKeepWorkingWhenMadeAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AssistorFlowSubmissionActivity> controller =
                Robolectric.buildActivity(AssistorFlowSubmissionActivity.class).setup();
        FragmentActivity host = controller.get();

        // Back from the next screen, the how-to screen's view is made again.
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, new Fragment()).addToBackStack(null).commitAllowingStateLoss();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        // The photo button still works on the newly made view.
        host.findViewById(R.id.take_a_photo).performClick();
        assertEquals(DocumentScannerActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The photos screen, made again by the system after another one was made with another mode.
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, AssistorSubmitDocumentsFragment.Companion.newInstance(101)).commitNow();
        // Another instance with mode 0 is made but not shown, so the recreated screen must keep
        // its own 101.
        AssistorSubmitDocumentsFragment.Companion.newInstance(0);
        // recreate() destroys the activity and builds it again from its saved state, as the system
        // does.
        host = controller.recreate().get();
        host.findViewById(R.id.take_another_photo).performClick();
        assertEquals(DocumentScannerActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The submitted screen, made again by the system.
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, AssistorSubmittedFragment.Companion.newInstance(1, "T-1", "700100")).commitNow();
        host = controller.recreate().get();
        // The tracking number survives the recreation.
        assertEquals("T-1", ((TextView) host.findViewById(R.id.tracking_number_value)).getText().toString());
    }

    @Test
    public void aPageThatIsNoImageIsSentAsItIs() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
        FragmentActivity host = Robolectric.setupActivity(AssistorFlowSubmissionActivity.class);
        Document document = new Document();
        // The page file holds bytes that are no image, so no bitmap can be made from it.
        try (FileOutputStream out = new FileOutputStream(document.getImage().getFile(context))) {
            out.write("not an image".getBytes());
        }
        DocumentManager.getInstance(context).addDocument(document);
        // The backend answers 404 at this URL, but the PUT is still logged.
        AssistorIdProofingReviewFragment.Companion.setUploadUrl(Backend.start() + "upload/unknown");
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, AssistorIdProofingReviewFragment.Companion.newInstance()).commitNow();

        host.findViewById(R.id.submit).performClick();
        idle();
        // The log ends with the PUT, so the page was sent as it is even though no bitmap could be
        // made from it.
        assertTrue(Backend.received("requests.log").endsWith("PUT /upload/unknown\n"));
    }

    /**
     * Fills the assistor page with valid values; only the email varies between calls.
     */
    private void fillAssistor(Activity activity, String email) {
        ((TextView) activity.findViewById(R.id.assistorAccountId)).setText("AC1234567890");
        ((TextView) activity.findViewById(R.id.assistorFirstNameId)).setText("Pat");
        ((TextView) activity.findViewById(R.id.assistorLastNameId)).setText("Lee");
        ((TextView) activity.findViewById(R.id.assistorEmailId)).setText(email);
        ((TextView) activity.findViewById(R.id.assistorPhoneId)).setText("(212) 555-1234");
        ((TextView) activity.findViewById(R.id.assistorAgencyNameId)).setText("Helping Hands");
    }

    /**
     * Fills the client page with fixed names; only the account varies.
     */
    private void fillClient(Activity activity, ClientInfoFragment client, String account) {
        ((TextView) activity.findViewById(R.id.clientAccount)).setText(account);
        ((TextView) activity.findViewById(R.id.clientFirstName)).setText("Sam");
        ((TextView) activity.findViewById(R.id.clientLastName)).setText("Doe");
        // What the date picker reports for 15 January 1980 (month 0-based).
        client.onDateSet(null, 1980, 0, 15);
    }

    /** What the scanner leaves behind when a page is accepted: the image file and its document. */
    private void scanDocument() throws Exception {
        // A new Document chooses its own image file, which this page is written to.
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(document.getImage().getFile(context))) {
            // A blank 40 by 60 JPEG is enough as a page.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the page as accepted, as the scanner does when the preview is accepted.
        DocumentManager.getInstance(context).addDocument(document);
    }
}
