/*
 * Runs a camera scanner view, captures a photo, writes it to the image file of a held Document and
 * opens DocumentPreviewActivity to review it. The capture buttons get listeners only once the
 * scanner reports ready. A capture disables the controls, and they are enabled again by a failed
 * capture, by a scan hint other than capturing, or by a preview that finishes without data.
 * Depending on autoCapture, the photo is saved whole or cropped to the outline OpenCV finds, or
 * else to default polygon points. A preview result with data is forwarded as this activity's own
 * result, which ends the scan.
 */
package com.quavavia.missinginformation.documentScanner.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.common.ScreenNames;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.scanner.camera.CameraScannerView;
import com.quavavia.missinginformation.scanner.camera.ScanResult;
import com.quavavia.missinginformation.scanner.enums.ScanHint;
import com.quavavia.missinginformation.scanner.interfaces.ScanListener;
import com.quavavia.missinginformation.scanner.models.Document;
import com.quavavia.missinginformation.scanner.utils.ImageScanUtils;
import com.quavavia.missinginformation.ui.activities.NavigationActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

import timber.log.Timber;

public final class DocumentScannerActivity extends NavigationActivity
  implements ScanListener {

  /**
   * Set by initScanner during onCreate; each use checks it for null.
   */
  private CameraScannerView scanner;
  /**
   * Starts false; the mode toggle flips it after calling the matching mode method, and
   * onBitmapReceived reads it to choose between saving as received and outline cropping.
   */
  private boolean autoCapture;

  /**
   * A single Document per activity; each capture writes to its image file, overwriting the
   * previous one, and the preview receives it as a parcelable extra.
   */
  private final Document document = new Document();

  public DocumentScannerActivity() {
    // Loads OpenCV's native code when the activity is constructed, before onBitmapReceived can
    // create a Mat.
    OpenCVLoader.initLocal();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_document_scanner);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    AnalyticsTracker.DEFAULT.trackScreenView(ScreenNames.DEFAULT.getCameraScreen());

    // ResourceIds holds the view ids; views come from findViewCachedById, so repeated lookups
    // reuse one map.
    ImageView captureBtn = (ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON);
    captureBtn.setContentDescription(getString(R.string.camera_take_photo));
    setupCancelButton();
    // The scanner calls onScannerReady later, and only then are the capture listeners installed.
    initScanner();
  }

  private void captureImage() {
    // Disabling first blocks a second tap, and any mode or flash change, while the picture is
    // taken.
    disableCaptureControls();
    if (scanner != null) {
      scanner.takePicture();
    }
  }

  @Override
  public void onScannerReady() {
    setupCaptureButtons();
  }

  /**
   * One branch saves the bitmap as received; the other detects the outline and crops. Any
   * exception is logged and not rethrown, so no preview opens and the controls are enabled again.
   */
  @Override
  public void onBitmapReceived(Bitmap bitmap) {
    try {
      if (autoCapture) {
        saveBitmap(bitmap);
        openPreview();
      } else {
        // Converted to a Mat so ImageScanUtils can look for the outline.
        Mat mat = new Mat(bitmap.getHeight(),bitmap.getWidth(),CvType.CV_8UC1);
        Utils.bitmapToMat(bitmap,mat);

        SparseArray<PointF> points = new SparseArray<>();
        // detectDocument may return null, which takes the default-points branch below.
        ScanResult scanResult = ImageScanUtils.detectDocument(mat);

        ArrayList<PointF> cornerPoints;
        // Example: a 1000 x 2000 frame has 2,000,000 pixels, so the outline must exceed 160,000
        // square pixels; an outline of 150,000 falls back to default points.
        if (scanResult != null) {
          // the detected corners are used only when the contour is large enough
          if ((Math.abs(Imgproc.contourArea(scanResult.contour))) > (mat.rows() * mat.cols()) * 0.08) {
            cornerPoints = new ArrayList<>();
            // Corners are added in the order 0, 1, 3, 2, so keys 2 and 3 of the point array hold
            // corners 3 and 2.
            cornerPoints.add(new PointF((float)scanResult.corners[0].x, (float)scanResult.corners[0].y));
            cornerPoints.add(new PointF((float)scanResult.corners[1].x, (float)scanResult.corners[1].y));
            cornerPoints.add(new PointF((float)scanResult.corners[3].x, (float)scanResult.corners[3].y));
            cornerPoints.add(new PointF((float)scanResult.corners[2].x, (float)scanResult.corners[2].y));
          } else {
            cornerPoints = ImageScanUtils.getPolygonDefaultPoints(bitmap);
          }
        } else {
          cornerPoints = ImageScanUtils.getPolygonDefaultPoints(bitmap);
        }
        // The picture's native matrix is not needed past detection.
        mat.release();

        // Starting at -1 and incrementing before each put numbers the points from 0 in list order.
        int index = -1;
        for (PointF point : cornerPoints) {
          index++;
          points.put(index, point);
        }
        // processCapturedBitmap crops, saves and opens the preview; its exceptions land in the
        // catch below.
        processCapturedBitmap(points, bitmap);
      }
    } catch (Exception e) {
      Timber.e(e);
      // No preview opens, so the controls disabled for the capture are enabled again.
      enableCaptureControls();
    }
    // Runs after both branches and after a caught exception.
    bitmap.recycle();
  }

  /**
   * Writes JPEG at quality 99 to the document's image file and then recycles the bitmap, so
   * callers must not draw it afterwards. A failed write closes the file and throws, so the caller
   * opens no preview; the bitmap is not recycled here.
   */
  private void saveBitmap(final Bitmap bitmap) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(document.getImage().getPath(this));
      // A false return from compress is turned into an IOException, so it takes the same
      // close-and-throw path as a write error.
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos)) {
        throw new IOException("JPEG not written");
      }
      fos.flush();
      fos.close();
      System.gc();
      bitmap.recycle();
    } catch (IOException e) {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ignored) {
        }
      }
      // Wrapping it in the unchecked IllegalStateException lets it pass through callers without
      // declarations; onBitmapReceived catches it.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void onScanHintChanged(ScanHint scanHint) {
    // Only the capturing hint disables the controls; any other hint enables them again.
    if (scanHint == ScanHint.CAPTURING_IMAGE) {
      disableCaptureControls();
    } else {
      enableCaptureControls();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data != null) {
      // the preview returned a result
      final boolean imageSaved = data.getBooleanExtra("image_saved_successfully", false);
      // The preview's flag is passed on, defaulting to false when the extra is absent.
      final Intent result = new Intent().putExtra("image_saved_successfully", imageSaved);
      setResult(RESULT_OK, result);
      // Finishing here skips the camera screen, so accept or cancel in the preview ends the whole
      // scan.
      finish();
    } else {
      // the preview was cancelled or a retake was requested
      enableCaptureControls();
    }
  }

  @Override
  public View findViewCachedById(int id) {
    // The map is created on first lookup, since the field has no initializer.
    if (viewCache == null) {
      viewCache = new HashMap<>();
    }

    View view = viewCache.get(id);
    if (view == null) {
      view = findViewById(id);
      // A null lookup is stored too, but the null check above retries it on the next call.
      viewCache.put(id, view);
    }

    return view;
  }

  /**
   * The capture button is made invisible here and visible again in enterManualMode; the two
   * methods set the same views to opposite states.
   */
  private final void enterAutoMode() {
    AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.automatic");
    if (scanner != null) {
      scanner.enableAutoCapture();
    }
    LinearLayout captureInstructions = (LinearLayout) findViewCachedById(ResourceIds.CAPTURE_INSTRUCTIONS);
    captureInstructions.setVisibility(View.VISIBLE);
    ((ImageView) findViewCachedById(ResourceIds.BTN_CAMERA_MODE)).setImageResource(R.drawable.btn_camera_auto);
    ((TextView) findViewCachedById(ResourceIds.CAMERA_MODE_LABEL)).setText(R.string.camera_auto);
    ImageView captureButton = (ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON);
    captureButton.setVisibility(View.INVISIBLE);
    showCorners();
  }

  private final void setupCaptureButtons() {
    // Flash buttons are wired here, after the scanner is ready, because setupFlashButtons asks the
    // scanner whether a flash exists.
    setupFlashButtons();
    ((ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        captureImage();
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.capture");
      }
    });
    ((LinearLayout) findViewCachedById(ResourceIds.CAMERA_MODE_TOGGLE)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // The flag still holds its value from before this click, since it is flipped only
        // afterwards.
        if (autoCapture) {
          enterAutoMode();
        } else {
          enterManualMode();
        }

        autoCapture = !autoCapture;
        enableCaptureControls();
      }
    });
  }

  /**
   * Manual mode turns the scanner's auto capture off and shows the capture button.
   */
  private final void enterManualMode() {
    AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.manual");

    if (scanner != null) {
      scanner.disableAutoCapture();
    }
    LinearLayout captureInstructions = (LinearLayout) findViewCachedById(ResourceIds.CAPTURE_INSTRUCTIONS);
    captureInstructions.setVisibility(View.GONE);
    ((ImageView) findViewCachedById(ResourceIds.BTN_CAMERA_MODE)).setImageResource(R.drawable.btn_camera_manual);
    ((TextView) findViewCachedById(ResourceIds.CAMERA_MODE_LABEL)).setText(R.string.camera_manual);
    ImageView captureButton = (ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON);
    captureButton.setVisibility(View.VISIBLE);
    hideCorners();
  }

  private void processCapturedBitmap(SparseArray<PointF> points, Bitmap bitmap) {

    // If isValidPolygon rejects the points, the uncropped bitmap is saved.
    if (ImageScanUtils.isValidPolygon(points)) {
      bitmap = ImageScanUtils.cropBitmap(
        bitmap,
        new Point(
          points.get(0).x,
          points.get(0).y
        ),
        new Point(
          points.get(1).x,
          points.get(1).y
        ),
        new Point(
          points.get(2).x,
          points.get(2).y
        ),
        new Point(
          points.get(3).x,
          points.get(3).y
        )
      );
    }

    // A null crop throws here, and the catch in onBitmapReceived logs it and enables the controls
    // again without a preview.
    if (bitmap == null) {
      throw new NullPointerException();
    }
    // saveBitmap throws on a failed write, so openPreview runs only after the file has been
    // written.
    saveBitmap(bitmap);
    openPreview();
    bitmap.recycle();
  }

  private void openPreview() {
    Intent intent = new Intent(this, DocumentPreviewActivity.class);
    // The keys "document" and, in the result, "image_saved_successfully" must match those used by
    // DocumentPreviewActivity.
    intent.putExtra("document", document);
    startActivityForResult(intent, 101);
  }

  private final void initScanner() {
    scanner = new CameraScannerView(this, this);
    ((FrameLayout) findViewCachedById(ResourceIds.SCANNER_CONTAINER)).addView(scanner);
  }

  private final void hideCorners() {
    ImageView cornerTopLeft = (ImageView) findViewCachedById(ResourceIds.CORNER_TOP_LEFT);
    cornerTopLeft.setVisibility(View.GONE);
    ImageView cornerTopRight = (ImageView) findViewCachedById(ResourceIds.CORNER_TOP_RIGHT);
    cornerTopRight.setVisibility(View.GONE);
    ImageView cornerBotLeft = (ImageView) findViewCachedById(ResourceIds.CORNER_BOT_LEFT);
    cornerBotLeft.setVisibility(View.GONE);
    ImageView cornerBotRight = (ImageView) findViewCachedById(ResourceIds.CORNER_BOT_RIGHT);
    cornerBotRight.setVisibility(View.GONE);
  }

  private final void setupFlashButtons() {
    // The container is hidden only when a scanner exists and reports no flash; with a null scanner
    // the buttons are still wired.
    if (!(scanner == null || scanner.hasFlash())) {
      LinearLayout flashContainer = (LinearLayout) findViewCachedById(ResourceIds.FLASH_CONTAINER);
      flashContainer.setVisibility(View.GONE);
      return;
    }
    TextView flashAutoMode = (TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE);
    // Auto starts selected; each listener selects its own view and clears the other two, so one
    // mode shows as selected at a time.
    flashAutoMode.setSelected(true);
    ((TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.flash.auto");
        view.setSelected(true);
        TextView flashOnMode = (TextView) findViewCachedById(ResourceIds.FLASH_ON_MODE);
        flashOnMode.setSelected(false);
        TextView flashOffMode = (TextView) findViewCachedById(ResourceIds.FLASH_OFF_MODE);
        flashOffMode.setSelected(false);
        if (scanner != null) {
          scanner.setFlashAuto();
        }
      }
    });
    ((TextView) findViewCachedById(ResourceIds.FLASH_ON_MODE)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.flash.on");
        view.setSelected(true);
        TextView flashAutoMode = (TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE);
        flashAutoMode.setSelected(false);
        TextView flashOffMode = (TextView) findViewCachedById(ResourceIds.FLASH_OFF_MODE);
        flashOffMode.setSelected(false);
        if (scanner != null) {
          scanner.setFlashOn();
        }
      }
    });
    ((TextView) findViewCachedById(ResourceIds.FLASH_OFF_MODE)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.flash.off");
        view.setSelected(true);
        TextView flashAutoMode = (TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE);
        flashAutoMode.setSelected(false);
        TextView flashOnMode = (TextView) findViewCachedById(ResourceIds.FLASH_ON_MODE);
        flashOnMode.setSelected(false);
        if (scanner != null) {
          scanner.setFlashOff();
        }
      }
    });
  }

  private final void showCorners() {
    ImageView cornerTopLeft = (ImageView) findViewCachedById(ResourceIds.CORNER_TOP_LEFT);
    cornerTopLeft.setVisibility(View.VISIBLE);
    ImageView cornerTopRight = (ImageView) findViewCachedById(ResourceIds.CORNER_TOP_RIGHT);
    cornerTopRight.setVisibility(View.VISIBLE);
    ImageView cornerBotLeft = (ImageView) findViewCachedById(ResourceIds.CORNER_BOT_LEFT);
    cornerBotLeft.setVisibility(View.VISIBLE);
    ImageView cornerBotRight = (ImageView) findViewCachedById(ResourceIds.CORNER_BOT_RIGHT);
    cornerBotRight.setVisibility(View.VISIBLE);
  }

  private final void setupCancelButton() {
    ((TextView) findViewCachedById(ResourceIds.CANCEL_BUTTON)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        AnalyticsTracker.DEFAULT.trackButtonClick(ScreenNames.DEFAULT.getCameraScreen(), "camera.cancel");
        // Cancel goes through onBackPressed, the same path as the system back key.
        onBackPressed();
      }
    });
  }

  /**
   * Enables the same six views that disableCaptureControls disables.
   */
  private final void enableCaptureControls() {
    TextView flashAutoMode = (TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE);
    flashAutoMode.setEnabled(true);
    TextView flashOnMode = (TextView) findViewCachedById(ResourceIds.FLASH_ON_MODE);
    flashOnMode.setEnabled(true);
    TextView flashOffMode = (TextView) findViewCachedById(ResourceIds.FLASH_OFF_MODE);
    flashOffMode.setEnabled(true);
    ImageView captureButton = (ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON);
    captureButton.setEnabled(true);
    ImageView btnCameraMode = (ImageView) findViewCachedById(ResourceIds.BTN_CAMERA_MODE);
    btnCameraMode.setEnabled(true);
    LinearLayout cameraModeToggle = (LinearLayout) findViewCachedById(ResourceIds.CAMERA_MODE_TOGGLE);
    cameraModeToggle.setEnabled(true);
  }

  /**
   * Called before takePicture and on the capturing hint; enableCaptureControls undoes it.
   */
  private final void disableCaptureControls() {
    TextView flashAutoMode = (TextView) findViewCachedById(ResourceIds.FLASH_AUTO_MODE);
    flashAutoMode.setEnabled(false);
    TextView flashOnMode = (TextView) findViewCachedById(ResourceIds.FLASH_ON_MODE);
    flashOnMode.setEnabled(false);
    TextView flashOffMode = (TextView) findViewCachedById(ResourceIds.FLASH_OFF_MODE);
    flashOffMode.setEnabled(false);
    ImageView captureButton = (ImageView) findViewCachedById(ResourceIds.CAPTURE_BUTTON);
    captureButton.setEnabled(false);
    ImageView btnCameraMode = (ImageView) findViewCachedById(ResourceIds.BTN_CAMERA_MODE);
    btnCameraMode.setEnabled(false);
    // The toggle container holds the mode's click listener, so it is disabled too.
    LinearLayout cameraModeToggle = (LinearLayout) findViewCachedById(ResourceIds.CAMERA_MODE_TOGGLE);
    cameraModeToggle.setEnabled(false);
  }

  /**
   * Lazily filled by findViewCachedById, mapping view ids to the views found.
   */
  private HashMap<Integer, View> viewCache;
  private final String openCvLibrary = "opencv_java3";

}
