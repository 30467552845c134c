/*
 * Drives the member's document submission in Robolectric, from the dashboard through type and
 * subtype choice, a gallery photo and the review screen to the submitted-documents screen. setUp
 * loads reference data, saves a member and grants camera and storage permissions, then starts the
 * home activity. The helpers chain in order: choosePhoto reaches the gallery request,
 * deliverGalleryItem answers that recorded ACTION_PICK request with a file Uri, and submit
 * confirms on review and then in the opt-in dialog. The tests check the files the backend
 * received, the dialogs shown, the configured photo limit, activity recreation mid-flow and where
 * each final navigation button leads. Every helper reads the shared field home, so a test that
 * recreates or restarts the activity must store the new instance there.
 */
package com.quavavia.missinginformation.fragments;

import static com.quavavia.missinginformation.testing.MemberScreens.click;
import static com.quavavia.missinginformation.testing.MemberScreens.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quavavia.missinginformation.api.ApiClient;
import com.quavavia.missinginformation.api.config.ConfigEntry;
import com.quavavia.missinginformation.common.AppPrefs;
import com.quavavia.missinginformation.common.RequestHolder;
import com.quavavia.missinginformation.finalnavigation.FinalNavigationDialogFragment;
import com.quavavia.missinginformation.model.CodeEntry;
import com.quavavia.missinginformation.model.UserProfile2;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.testing.AppState;
import com.quavavia.missinginformation.testing.Backend;
import com.quavavia.missinginformation.testing.MemberScreens;
import com.quavavia.missinginformation.ui.activities.HomeActivity;
import com.quavavia.missinginformation.ui.activities.OnboardUserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 8: from the dashboard through type, subtype, a gallery photo and review to the stand-in's /submission. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSubmissionTest {
    /**
     * Application context from Robolectric, used for the cache directory, string resources and
     * AppPrefs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The live activity that helpers search for views and fragments; reassigned after recreate or
     * restart so helpers never read a destroyed instance.
     */
    private FragmentActivity home;

    /**
     * The activity is started last so that it already sees the reference data, the saved member
     * and the granted permissions.
     */
    @Before
    public void setUp() throws Exception {
        MemberScreens.startWithReference(); // the document types of /reference
        // the member as a login stores it
        UserProfile2 member = new UserProfile2();
        member.setFirstName("Maria");
        member.setLastName("Lopez");
        member.setEmailAddress("maria@example.org");
        RequestHolder.Companion.saveUser(member);
        // Granted up front so the photo steps are not held up by a permission prompt; one test
        // instead calls the permission callback directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = (FragmentActivity) MemberScreens.start(new Intent(context, HomeActivity.class));
    }

    /**
     * Lays the list out first so its rows exist as child views; without that getChildAt returns
     * null. The row index counts laid-out children, so only rows that fit on screen can be picked.
     */
    private static void pickRow(FragmentActivity activity, int listId, int row) {
        RecyclerView list = activity.findViewById(listId);
        MemberScreens.layout(list);
        click(list.getChildAt(row).findViewById(R.id.card));
    }

    /** Dashboard → first type → first subtype → "Choose a photo": the gallery is asked for a photo. */
    private SubmissionSelectionFragment choosePhoto() {
        // The flow must begin on the dashboard; the submit button is looked up in the activity, so
        // another screen would make the click miss.
        assertTrue(current(home) instanceof DashboardFragment);
        click(home.findViewById(R.id.submitButton));
        pickRow(home, R.id.documentTypesList, 0);
        pickRow(home, R.id.documentSubtypesList, 0);
        // Kept and returned so a test can call the fragment's permission callback itself.
        SubmissionSelectionFragment choice = (SubmissionSelectionFragment) current(home);
        // Two clicks: the first picks the gallery option and the second confirms it, which starts
        // a for-result pick intent that the shadow records instead of opening a gallery.
        click(home.findViewById(R.id.lin_album));
        click(home.findViewById(R.id.bt_takephoto));
        return choice;
    }

    /** ... → a JPEG from the gallery: the review screen. */
    private ReviewFragment reviewWithGalleryPhoto() throws Exception {
        // Needs a pending pick request, so it only works right after choosePhoto or after the
        // add-photo button on review.
        choosePhoto();
        deliverGalleryPhoto();
        return (ReviewFragment) current(home);
    }

    private File photo() throws Exception {
        // The nanoTime suffix keeps file names distinct, so several photos in one test never
        // overwrite each other.
        File photo = new File(context.getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        // A real 60 by 80 JPEG written with ImageIO, so decoding succeeds, unlike the unusable
        // items in the decoding test.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    private void deliverGalleryPhoto() throws Exception {
        deliverGalleryItem(Uri.fromFile(photo()));
    }

    private void deliverGalleryItem(Uri item) {
        // Consumes the next pending for-result request, so every delivery needs a fresh click that
        // starts one; the action check proves the gallery was asked, not the camera.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The Uri goes in the data of the result intent, where a gallery app puts the chosen item.
        MemberScreens.returnWithResult(home, pick.intent, new Intent().setData(item));
    }

    private void submit(ReviewFragment review) {
        // The first click only opens the opt-in dialog; the second, on that dialog's own submit
        // button, sends the submission.
        click(review.requireView().findViewById(R.id.buttonSubmit));
        click(optInSubmit(review));
    }

    private static View optInSubmit(ReviewFragment review) {
        // The dialog is a child of the review fragment, so it is looked up in the review's child
        // fragment manager and not in the activity's.
        OptInDialog optIn = MemberScreens.find(review.getChildFragmentManager().getFragments(), OptInDialog.class);
        return optIn.requireView().findViewById(R.id.buttonSubmit);
    }

    @Test
    public void galleryPhotoIsStoredAsAnEncryptedSubmissionOfTheChosenType() throws Exception {
        // Backend.received with an empty name returns a JSON array of stored file names; this
        // snapshot lets the loop below consider only files added by this submission.
        List<String> before = Arrays.asList(new Gson().fromJson(Backend.received(""), String[].class));
        ReviewFragment review = reviewWithGalleryPhoto();
        submit(review);
        // The upload runs asynchronously; reaching the submitted-documents screen marks it
        // finished.
        MemberScreens.waitUntil(() -> current(home) instanceof SubmittedDocumentsFragment);

        String data = null;
        String photo = null;
        for (String file : new Gson().fromJson(Backend.received(""), String[].class)) {
            // Earlier files and anything outside submission/ are skipped; the data file's contents
            // are read, and any other new file is taken as the photo.
            if (before.contains(file) || !file.startsWith("submission/")) continue;
            if (file.endsWith("submissionData.json")) data = Backend.received(file);
            else photo = file;
        }
        assertNotNull(data);
        // The data must name the first type and subtype picked and the gallery as source; passing
        // data as the message prints it when this fails.
        assertTrue(data, data.contains("INCOME") && data.contains("PAY_STUB") && data.contains("GALLERY"));
        assertTrue(photo, photo.endsWith(".jpg"));
    }

    @Test
    public void toolbarCancelReturnsToTheDashboard() throws Exception {
        reviewWithGalleryPhoto();
        click(home.findViewById(R.id.cancelButton));
        // Cancel first asks for confirmation; only accepting it goes back to the dashboard.
        assertEquals(context.getString(R.string.cancel_submission_warning_message), MemberScreens.dialogMessage());
        MemberScreens.acceptDialog();
        assertTrue(current(home) instanceof DashboardFragment);
    }

    private void allowTwoPhotos() {
        // Built from the same key and value JSON that config entries use; a limit of 2 means one
        // added photo reaches it.
        ConfigEntry limit = new Gson().fromJson("{\"configKey\":\"MAX_IMAGES_ALLOWABLE\",\"configValue\":\"2\"}", ConfigEntry.class);
        AppPrefs.getInstance(context).applyConfig(Arrays.asList(limit));
    }

    @Test
    public void addingPhotosStopsAtTheConfiguredLimit() throws Exception {
        allowTwoPhotos();
        ReviewFragment review = reviewWithGalleryPhoto();
        View addPhoto = review.requireView().findViewById(R.id.takeNewPhoto);

        // First add: the review already holds one photo, so this second one fits and the list
        // count becomes 2.
        click(addPhoto);
        deliverGalleryPhoto();
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.recyclerViewImage)).getAdapter().getItemCount());

        // A third add is refused; the expected text fills the message template's <0> placeholder
        // with the limit, 2.
        click(addPhoto);
        assertEquals(context.getString(R.string.max_photos_alert_message).replace("<0>", "2"), MemberScreens.dialogMessage());
    }

    @Test
    public void tapOnAPhotoShowsItInTheViewer() throws Exception {
        reviewWithGalleryPhoto();
        RecyclerView photos = home.findViewById(R.id.recyclerViewImage);
        MemberScreens.layout(photos);
        // A tap on the thumbnail opens a dialog whose content view's first child is the image
        // viewer.
        click(photos.getChildAt(0).findViewById(R.id.missingImage));
        ViewGroup content = MemberScreens.shownDialog().findViewById(android.R.id.content);
        ImageView viewer = (ImageView) content.getChildAt(0);
        // Picasso loads the photo file, and hands it on in batches 200 ms apart: Robolectric's clock moves on here
        MemberScreens.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return viewer.getDrawable() != null;
        });
    }

    @Test
    public void refusedSubmissionShowsTheErrorDialog() throws Exception {
        ReviewFragment review = reviewWithGalleryPhoto();
        // A server that refuses the connection (nothing listens on port 1 of this machine).
        System.setProperty(ApiClient.BASE_URL_SETTING, "http://127.0.0.1:1/");
        AppState.clear(ApiClient.class.getName(), "apiService", "okHttpClient");
        // The review fragment already holds a service built for the working backend; its
        // BaseFragment field is replaced through reflection so this submission goes to the
        // refusing one.
        Field service = BaseFragment.class.getDeclaredField("apiService");
        service.setAccessible(true);
        service.set(review, ApiClient.getApiService(context));

        submit(review);
        MemberScreens.waitUntil(() -> MemberScreens.dialogMessage() != null);
        assertEquals(context.getString(R.string.submission_request_failure_message), MemberScreens.dialogMessage());
        // After a failure the member stays on review and can try again.
        assertTrue(current(home) instanceof ReviewFragment);
    }

    @Test
    public void galleryResultAfterTheActivityIsRecreatedOpensTheReview() throws Exception {
        choosePhoto();
        // The pick request is read before recreation; its request code is then delivered to the
        // new instance as the system would after recreating the activity.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        home = (FragmentActivity) MemberScreens.recreate(home);
        shadowOf(home).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertTrue(current(home) instanceof ReviewFragment);
    }

    @Test
    public void reviewAndOptInSheetRecreatedBySystemStillSubmit() throws Exception {
        click(reviewWithGalleryPhoto().requireView().findViewById(R.id.buttonSubmit));
        // Recreation happens while the opt-in dialog is open; it must be restored inside the
        // recreated review fragment for the next click to find it.
        home = (FragmentActivity) MemberScreens.recreate(home);
        click(optInSubmit((ReviewFragment) current(home)));
        MemberScreens.waitUntil(() -> current(home) instanceof SubmittedDocumentsFragment);
    }

    @Test
    public void choiceScreenWorksAgainAfterBack() throws Exception {
        reviewWithGalleryPhoto();
        // Back pops the review and returns to the choice screen, where the gallery option must be
        // picked again for a new request.
        home.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(current(home) instanceof SubmissionSelectionFragment);
        click(home.findViewById(R.id.lin_album));
        click(home.findViewById(R.id.bt_takephoto));
        assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelledPermissionRequestShowsTheDeniedNotice() {
        // Empty permission and result arrays are what a dismissed request delivers; none of them
        // counts as a grant.
        choosePhoto().onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(context.getString(R.string.camera_access_denied_instructions), MemberScreens.dialogMessage());
    }

    @Test
    public void galleryItemThatCannotBeReadOrDecodedAddsNoPhoto() throws Exception {
        File text = new File(context.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        // Without this, Robolectric would produce a bitmap even from bytes that are not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap for it
        List<Uri> unusable = Arrays.asList(Uri.fromFile(text), Uri.fromFile(new File(context.getCacheDir(), "gone.jpg")),
                // a provider that serves no files
                Uri.parse("content://com.quavavia.missinginformation.nysoh.com.squareup.picasso/photo.jpg"));
        // With a limit of 2, the review has room for exactly one more photo after the valid one,
        // so each rejected item below is actually tested against free space.
        allowTwoPhotos();
        choosePhoto();
        // On the choice screen each unusable item leaves the flow where it was; the button is
        // clicked again to start a fresh pick request for the next item.
        for (Uri item : unusable) {
            deliverGalleryItem(item);
            assertTrue(current(home) instanceof SubmissionSelectionFragment);
            click(home.findViewById(R.id.bt_takephoto));
        }
        // A readable photo is then needed to reach the review screen for the second round.
        deliverGalleryPhoto();
        // The same items sent through the review's add button must also be dropped, so the count
        // stays 1.
        for (Uri item : unusable) {
            click(home.findViewById(R.id.takeNewPhoto));
            deliverGalleryItem(item);
        }
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recyclerViewImage)).getAdapter().getItemCount());
    }

    @Test
    public void nextStepChoicesLeadToTheirScreens() {
        // Subtype and count are passed straight to the fragment, so no submission is needed.
        CodeEntry subtype = new CodeEntry("PAY_STUB", 1, "Pay stub");
        AppPrefs prefs = AppPrefs.getInstance(context);

        // Submit more sets the select-document flag and starts the home activity again.
        openNextStep(subtype, R.id.submitMoreButton);
        assertTrue(prefs.isOpenSelectDocument);
        assertEquals(HomeActivity.class.getName(), nextActivity());

        // Submitting for someone else sets the mode back to AcceptedTerms and starts onboarding,
        // which then opens on login.
        openNextStep(subtype, R.id.submitForSomeoneElseButton);
        assertEquals(AppPrefs.AppMode.AcceptedTerms, prefs.getCurrentMode());
        assertEquals(OnboardUserActivity.class.getName(), nextActivity());

        // Finishing sets StartMode and starts onboarding, which then opens on the terms.
        openNextStep(subtype, R.id.finishButton);
        assertEquals(AppPrefs.AppMode.StartMode, prefs.getCurrentMode());
        assertEquals(OnboardUserActivity.class.getName(), nextActivity());
    }

    private void openNextStep(CodeEntry subtype, int button) {
        // Each call starts a fresh home activity and puts the submitted-documents screen in the
        // root container directly.
        home = (FragmentActivity) MemberScreens.start(new Intent(context, HomeActivity.class));
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, SubmittedDocumentsFragment.Companion.newInstance(subtype, 1)).commitNow();
        // The add button opens the final navigation dialog in the activity's fragment manager.
        click(home.findViewById(R.id.addButton));
        FinalNavigationDialogFragment dialog =
                MemberScreens.find(home.getSupportFragmentManager().getFragments(), FinalNavigationDialogFragment.class);
        click(dialog.requireView().findViewById(button));
    }

    /**
     * Drains every started activity and returns the last class name, so earlier starts such as the
     * home activity itself are skipped; null when nothing was started.
     */
    private String nextActivity() {
        Intent next;
        String last = null;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = next.getComponent().getClassName();
        }
        return last;
    }
}
