package com.quavavia.missinginformation.scanner.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device camera (android.hardware.Camera) where there is none, as under
 * Robolectric: shows the image file named by the system property {@link #IMAGE_FILE_SETTING}.
 * While previewing it hands that image to the preview callback every {@link #FRAME_INTERVAL_MS} ms as
 * an NV21 frame (the camera's preview format), and takePicture hands the file's bytes (a JPEG) to
 * the picture callback, both on the main thread. Upright image: no sensor rotation.
 */
public final class ImageFileCamera {

    public static final String IMAGE_FILE_SETTING = "nysoh.camera.image";
    public static final long FRAME_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final byte[] picture;
    private final int width;
    private final int height;
    private final byte[] frame;
    private Camera.PreviewCallback previewCallback;
    private boolean previewing;

    public ImageFileCamera() {
        String path = System.getProperty(IMAGE_FILE_SETTING);
        try {
            picture = path == null ? new byte[0] : Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the camera image " + path, e);
        }
        Bitmap image = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        width = image == null ? 0 : image.getWidth() & ~1;
        height = image == null ? 0 : image.getHeight() & ~1;
        frame = image == null ? null : toNv21(image);
    }

    public int getPreviewWidth() {
        return width;
    }

    public int getPreviewHeight() {
        return height;
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    public void startPreview() {
        if (!previewing && frame != null) {
            previewing = true;
            handler.postDelayed(this::deliverFrame, FRAME_INTERVAL_MS);
        }
    }

    private void stopPreview() {
        previewing = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** Like the camera, the preview stops until startPreview is called again. */
    public void takePicture(Camera.PictureCallback jpeg) {
        stopPreview();
        // Takes only the JPEG callback, where Camera.takePicture also takes shutter and raw
        // callbacks; null stands where the real camera passes itself.
        handler.post(() -> jpeg.onPictureTaken(picture, null));
    }

    public void release() {
        stopPreview();
        previewCallback = null;
    }

    private void deliverFrame() {
        if (previewing && previewCallback != null) {
            // Passes null as the camera argument, where android.hardware.Camera passes itself to
            // onPreviewFrame.
            previewCallback.onPreviewFrame(frame.clone(), null);
        }
        if (previewing) {
            handler.postDelayed(this::deliverFrame, FRAME_INTERVAL_MS);
        }
    }

    /** Y plane, then V and U of each 2x2 block interleaved (BT.601). */
    private byte[] toNv21(Bitmap image) {
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, image.getWidth(), 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    nv21[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
