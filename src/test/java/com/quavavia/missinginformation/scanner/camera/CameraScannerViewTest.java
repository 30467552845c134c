package com.quavavia.missinginformation.scanner.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.quavavia.missinginformation.scanner.enums.ScanHint;
import com.quavavia.missinginformation.scanner.interfaces.ScanListener;
import com.quavavia.missinginformation.scanner.utils.ImageScanUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The scanner view on the camera stand-in, as the scanner activity uses it. */
@RunWith(RobolectricTestRunner.class)
public class CameraScannerViewTest {
    private static final int DARK = 0xff202020;
    private static final int LIGHT = 0xfff0f0f0;

    private final List<ScanHint> hints = new ArrayList<>();
    private Bitmap picture;
    private boolean ready;
    private CameraScannerView scanner;

    @Before
    public void setUp() throws Exception {
        assertTrue(OpenCVLoader.initLocal());
        // A light 240 x 160 sheet at (80, 70) on a dark 400 x 300 ground.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[400 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                pixels[y * 400 + x] = x >= 80 && x < 320 && y >= 70 && y < 230 ? LIGHT : DARK;
            }
        }
        image.setPixels(pixels, 0, 400, 0, 0, 400, 300);
        File file = File.createTempFile("camera", ".jpg");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        System.setProperty(ImageFileCamera.IMAGE_FILE_SETTING, file.getPath());

        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class);
        ComponentActivity activity = controller.get();
        scanner = new CameraScannerView(activity, new ScanListener() {
            @Override
            public void onScannerReady() {
                ready = true;
            }

            @Override
            public void onBitmapReceived(Bitmap bitmap) {
                picture = bitmap;
            }

            @Override
            public void onScanHintChanged(ScanHint scanHint) {
                hints.add(scanHint);
            }
        });
        controller.create();
        activity.setContentView(scanner);
        controller.start().resume().visible();
    }

    @After
    public void tearDown() {
        System.clearProperty(ImageFileCamera.IMAGE_FILE_SETTING);
    }

    @Test
    public void autoModeCapturesTheDocumentWhichIsCroppedToTheSheet() {
        assertTrue(ready);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ImageFileCamera.FRAME_INTERVAL_MS));
        assertEquals(ScanHint.CAPTURING_IMAGE, hints.get(0));
        assertNotNull(picture);

        // What the scanner activity does with the picture.
        Mat mat = new Mat();
        Utils.bitmapToMat(picture, mat);
        ScanResult result = ImageScanUtils.detectDocument(mat);
        Point[] c = result.corners;
        Bitmap cropped = ImageScanUtils.cropBitmap(picture, c[0], c[1], c[3], c[2]);

        assertEquals(240, cropped.getWidth(), 6);
        assertEquals(160, cropped.getHeight(), 6);
        for (int[] at : new int[][] {{10, 10}, {230, 10}, {10, 150}, {230, 150}, {120, 80}}) {
            int gray = cropped.getPixel(at[0], at[1]) & 0xff;
            assertTrue("light at " + at[0] + "," + at[1] + ": " + gray, gray > 200);
        }
    }

    @Test
    public void manualModeWaitsForTakePicture() {
        scanner.disableAutoCapture();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ImageFileCamera.FRAME_INTERVAL_MS));
        assertEquals(List.of(ScanHint.NO_MESSAGE), hints);
        assertNull(picture);

        scanner.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, picture.getWidth());
    }
}
