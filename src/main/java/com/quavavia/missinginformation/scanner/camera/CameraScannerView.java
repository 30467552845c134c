/*
 * Lifecycle events drive the camera: ON_RESUME opens it and ON_PAUSE releases it. The surface
 * callbacks start or stop the preview, whichever of the camera and the surface is ready last. Each
 * preview frame is checked for a document, a changed hint goes to the listener, and in auto mode a
 * good frame calls takePicture. The previewing and capturing flags tie these steps together:
 * frames are ignored unless previewing and not capturing, takePicture clears previewing, and
 * onPictureTaken restarts the preview.
 */
package com.quavavia.missinginformation.scanner.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavavia.missinginformation.scanner.enums.ScanHint;
import com.quavavia.missinginformation.scanner.interfaces.ScanListener;
import com.quavavia.missinginformation.scanner.utils.ImageScanUtils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview of the document scanner. It runs the back camera while its activity is
 * resumed, looks for the document's four corners in each preview frame and reports hints; in auto
 * mode it takes the picture as soon as a document fills enough of the frame. Pictures are handed to
 * the listener upright. Where the device has no camera, ImageFileCamera (stubs/) stands in for it.
 */
public class CameraScannerView extends FrameLayout
        implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.PictureCallback {

    private static final String TAG = "CameraScannerView";
    /** A document smaller than this share of the frame is too far away. */
    private static final double MIN_AREA = 0.2;
    /** A document larger than this share of the frame reaches its edges. */
    private static final double MAX_AREA = 0.95;

    private final ScanListener listener;
    private final SurfaceHolder surfaceHolder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera starts the preview only
     * when it is true.
     */
    private boolean surfaceReady;

    private Camera camera;
    /**
     * Used only when the device reports no camera; camera and fileCamera are never both set.
     */
    private ImageFileCamera fileCamera;
    private int previewWidth;
    private int previewHeight;
    /**
     * The sensor orientation in degrees, used both for the display and to turn the JPEG upright;
     * it is 0 for fileCamera.
     */
    private int rotation;
    /**
     * True only after a preview start succeeded; frames and takePicture are ignored otherwise.
     */
    private boolean previewing;

    private boolean autoCapture = true;
    private boolean capturing;
    /**
     * Limits onScannerReady to one call per view, across pause and resume.
     */
    private boolean readyReported;
    /**
     * Null after each preview start, so the first hint of a new preview is always reported.
     */
    private ScanHint lastHint;
    /**
     * Remembered so that openCamera applies it again to a newly opened camera.
     */
    private String flashMode;

    public CameraScannerView(Context context, ScanListener listener) {
        super(context);
        this.listener = listener;
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Without a LifecycleOwner context nothing here calls openCamera, so the view shows no
        // preview.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_RESUME) {
                    openCamera();
                } else if (event == Lifecycle.Event.ON_PAUSE) {
                    releaseCamera();
                }
            });
        }
    }

    public void takePicture() {
        // Skips a second request while one is in flight, such as a tap that arrives just after
        // auto capture.
        if (!previewing || capturing) {
            return;
        }
        capturing = true;
        previewing = false;
        if (camera != null) {
            camera.takePicture(null, null, this);
        } else {
            // previewing was true, so a preview source exists; with no camera, that source is
            // fileCamera.
            fileCamera.takePicture(this);
        }
    }

    public void enableAutoCapture() {
        autoCapture = true;
    }

    public void disableAutoCapture() {
        autoCapture = false;
    }

    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // A null list means no flash; flash counts as present only if FLASH_MODE_ON is supported.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    public void setFlashAuto() {
        setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
    }

    public void setFlashOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_ON);
    }

    public void setFlashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null && hasFlash()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void openCamera() {
        if (camera != null || fileCamera != null) {
            return;
        }
        if (Camera.getNumberOfCameras() == 0) {
            // The file source needs no surface, so its preview starts at once with rotation 0.
            fileCamera = new ImageFileCamera();
            previewWidth = fileCamera.getPreviewWidth();
            previewHeight = fileCamera.getPreviewHeight();
            rotation = 0;
            fileCamera.setPreviewCallback(this);
            startPreview();
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            camera = Camera.open(0);
            rotation = info.orientation;
            camera.setDisplayOrientation(rotation);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size largest = null;
            for (Camera.Size size : parameters.getSupportedPictureSizes()) {
                // Largest by pixel count: 4000x3000 (12,000,000) beats 3840x2160 (8,294,400).
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
            parameters.setPictureSize(largest.width, largest.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Read back after setParameters; onPreviewFrame sizes its Mat from these values.
            previewWidth = parameters.getPreviewSize().width;
            previewHeight = parameters.getPreviewSize().height;
            if (flashMode != null) {
                setFlashMode(flashMode);
            }
            camera.setPreviewCallback(this);
            // If the surface is not ready yet, surfaceCreated starts the preview later.
            if (surfaceReady) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "The camera cannot be opened", e);
            // Resets the flags and drops a half-opened camera, so the next ON_RESUME tries again
            // from scratch.
            releaseCamera();
        }
    }

    private void startPreview() {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } else if (fileCamera != null) {
                fileCamera.startPreview();
            } else {
                return;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "The camera preview cannot start", e);
            return;
        }
        previewing = true;
        lastHint = null;
        if (!readyReported) {
            readyReported = true;
            listener.onScannerReady();
        }
    }

    private void releaseCamera() {
        previewing = false;
        capturing = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (fileCamera != null) {
            fileCamera.release();
            fileCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Only the real camera waits for the surface; fileCamera has already started in
        // openCamera.
        if (camera != null && !previewing) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera stays open, and the next surfaceCreated restarts its preview.
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Finds the document in the frame's luminance (the first plane of the NV21 frame). */
    @Override
    public void onPreviewFrame(byte[] data, Camera unused) {
        if (!previewing || capturing || data == null) {
            return;
        }
        // NV21 holds the full luminance plane followed by half as many chroma bytes, so 640x480
        // gives 720 rows of 640 bytes, 460,800 in all.
        Mat yuv = new Mat(previewHeight * 3 / 2, previewWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        // A view into the first previewHeight rows, the luminance, without copying.
        Mat gray = yuv.submat(0, previewHeight, 0, previewWidth);
        ScanResult result = ImageScanUtils.detectDocument(gray);

        ScanHint hint = ScanHint.NO_MESSAGE;
        if (result != null && autoCapture) {
            // Contour area over frame area: 153,600 on 640x480 (307,200 pixels) is 0.5, within
            // range, while 30,720 is 0.1, too small. With auto capture off, the hint stays
            // NO_MESSAGE.
            double share = Math.abs(Imgproc.contourArea(result.contour)) / (previewWidth * previewHeight);
            if (share >= MIN_AREA && share <= MAX_AREA) {
                hint = ScanHint.CAPTURING_IMAGE;
            }
        }
        // Reports only changes, so a steady scene sends one hint rather than one per frame.
        if (hint != lastHint) {
            lastHint = hint;
            listener.onScanHintChanged(hint);
        }
        if (hint == ScanHint.CAPTURING_IMAGE) {
            // takePicture sets capturing, so the frames that follow return early.
            takePicture();
        }
    }

    /** The JPEG picture, turned upright, to the listener; then the preview goes on. */
    @Override
    public void onPictureTaken(byte[] data, Camera unused) {
        // Cleared first, so frames after the restart are processed even when decoding fails.
        capturing = false;
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        // A rotation of 90 turns a 4000x3000 picture into 3000x4000.
        if (bitmap != null && rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = upright;
        }
        // Camera stops its preview when it takes a picture, so the preview is restarted here
        // before the listener runs.
        startPreview();
        if (bitmap != null) {
            listener.onBitmapReceived(bitmap);
        }
    }
}
