/*
 * Drives the document scanner with a camera that reads its frames from an image file named in a
 * system property. setUp draws a light sheet on a dark ground, saves it as a JPEG and builds the
 * activity. Advancing the main looper by the frame interval delivers a frame; in auto mode that
 * frame is captured, cropped to the sheet, saved, and DocumentPreviewActivity is started for a
 * result. The tests read the Document in that intent, press the preview's buttons, and pass the
 * preview's result back to the scanner with receiveResult to see whether it finishes or returns to
 * the camera. Manual mode instead waits for the capture button and keeps the whole frame.
 */
package com.quavavia.missinginformation.documentScanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.scanner.camera.ImageFileCamera;
import com.quavavia.missinginformation.scanner.models.Document;
import com.quavavia.missinginformation.scanner.models.DocumentManager;
import com.quavavia.missinginformation.testing.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Capture (camera stand-in), crop and save, then the preview's accept or retake. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScannerActivityTest {
    /**
     * Built fresh in setUp for each test.
     */
    private DocumentScannerActivity scanner;
    /**
     * The intent that started the preview, set by capture() or by the manual-mode test.
     */
    private Intent preview;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        // The camera sees a light 240 x 160 sheet at (80, 70) on a dark 400 x 300 ground.
        int[] pixels = new int[400 * 300];
        // The array is row-major, so index i is pixel (i % 400, i / 400).
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 400;
            int y = i / 400;
            // The sheet covers x 80 to 319 and y 70 to 229, that is 240 by 160 pixels; both colors
            // are fully opaque.
            pixels[i] = x >= 80 && x < 320 && y >= 70 && y < 230 ? 0xfff0f0f0 : 0xff202020;
        }
        Bitmap image = Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
        File file = File.createTempFile("camera", ".jpg");
        // The temp file is deleted when the test JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the sheet's edges close to sharp, though JPEG still blurs them a
            // little.
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Set before the activity is built, so the camera opened during setup already reads this
        // file.
        System.setProperty(ImageFileCamera.IMAGE_FILE_SETTING, file.getPath());

        // setup() takes the activity through create, start and resume, so the camera is running
        // when the test starts.
        scanner = Robolectric.buildActivity(DocumentScannerActivity.class).setup().get();
    }

    /** Auto mode: the first frame shows the sheet, so the picture is taken, cropped and saved. */
    private void capture() {
        // Advances the clock by exactly one frame interval, so a single frame is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageFileCamera.FRAME_INTERVAL_MS));
        // Throws if no activity was started for a result, so a frame that was not captured fails
        // here.
        preview = shadowOf(scanner).getNextStartedActivityForResult().intent;
    }

    private Bitmap savedPicture() {
        Document document = preview.getParcelableExtra("document");
        // The saved image's path comes from the Document that the preview received.
        return BitmapFactory.decodeFile(document.getImage().getPath(scanner));
    }

    @After
    public void tearDown() {
        System.clearProperty(ImageFileCamera.IMAGE_FILE_SETTING);
    }

    @Test
    public void savesThePictureCroppedToTheDocument() {
        capture();
        assertEquals(DocumentPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Bitmap saved = savedPicture();
        // A 6-pixel tolerance either way covers edge detection on a slightly blurred JPEG; 240 and
        // 160 are the sheet's own size.
        assertEquals(240, saved.getWidth(), 6);
        assertEquals(160, saved.getHeight(), 6);
        // Four corners 10 pixels in and the centre (120, 80); the low byte is the blue channel,
        // 240 on the sheet and 32 on the ground, so above 200 means no ground was left inside the
        // crop.
        for (int[] at : new int[][] {{10, 10}, {230, 10}, {10, 150}, {230, 150}, {120, 80}}) {
            assertTrue("light at " + at[0] + "," + at[1], (saved.getPixel(at[0], at[1]) & 0xff) > 200);
        }
    }

    @Test
    public void acceptKeepsTheDocumentAndTheScannerReturnsOk() {
        capture();
        DocumentPreviewActivity previewActivity =
                Robolectric.buildActivity(DocumentPreviewActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.buttonAccept).performClick();

        ShadowActivity shadowPreview = shadowOf(previewActivity);
        assertTrue(previewActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowPreview.getResultCode());
        Document document = preview.getParcelableExtra("document");
        // The accepted document is the first one held by DocumentManager and points at the same
        // image file.
        assertEquals(document.getImage().getPath(scanner),
                DocumentManager.getInstance(scanner).getDocuments().get(0).getImage().getPath(scanner));

        // Hands the preview's result to the scanner as if the preview had finished on its own.
        shadowOf(scanner).receiveResult(preview, shadowPreview.getResultCode(), shadowPreview.getResultIntent());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's own result carries image_saved_successfully, which the caller reads.
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("image_saved_successfully", false));
    }

    @Test
    public void retakeReturnsToTheCamera() {
        capture();
        // The flash control stays off while a capture is waiting in the preview.
        assertFalse(scanner.findViewById(R.id.flashAutoMode).isEnabled());
        DocumentPreviewActivity previewActivity =
                Robolectric.buildActivity(DocumentPreviewActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.retakeButton).performClick();

        ShadowActivity shadowPreview = shadowOf(previewActivity);
        assertTrue(previewActivity.isFinishing());
        // Retake sets no result intent.
        assertNull(shadowPreview.getResultIntent());
        // A retaken page is not added to DocumentManager.
        assertTrue(DocumentManager.getInstance(scanner).getDocuments().isEmpty());

        shadowOf(scanner).receiveResult(preview, shadowPreview.getResultCode(), null);
        // A retake keeps the scanner open, with the flash control usable again.
        assertFalse(scanner.isFinishing());
        assertTrue(scanner.findViewById(R.id.flashAutoMode).isEnabled());
    }

    @Test
    public void manualModeSavesTheWholePictureOnCapture() {
        scanner.findViewById(R.id.cameraModeToggle).performClick();
        // Three frame intervals in manual mode must not capture anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ImageFileCamera.FRAME_INTERVAL_MS));
        assertNull(shadowOf(scanner).getNextStartedActivityForResult());

        scanner.findViewById(R.id.captureButton).performClick();
        // Runs the capture that the button queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        preview = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // 400 is the full frame width, so nothing was cropped.
        assertEquals(400, savedPicture().getWidth());
    }
}
