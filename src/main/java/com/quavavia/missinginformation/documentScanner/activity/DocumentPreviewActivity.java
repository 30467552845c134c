/*
 * Shows the image of a document received through the intent extra "document", both in an inline
 * view and in a zoom overlay that a tap on the inline image opens and that the close icon or a
 * back press hides. Accepting adds the document to DocumentManager and returns a result whose
 * "image_saved_successfully" flag is true, while leaving through the cancel dialog returns the
 * same key set to false. Back and retake finish through onBackPressed with no result set, so the
 * caller receives null data. onCreate must find the views before it wires the buttons and loads
 * the images, since both use those fields.
 */
package com.quavavia.missinginformation.documentScanner.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import com.quavavia.missinginformation.common.AnalyticsTracker;
import com.quavavia.missinginformation.common.UiHelper;
import com.quavavia.missinginformation.nysoh.R;
import com.quavavia.missinginformation.scanner.models.Document;
import com.quavavia.missinginformation.scanner.models.DocumentManager;
import com.quavavia.missinginformation.ui.activities.NavigationActivity;

import kotlin.Unit;

import java.io.File;

public class DocumentPreviewActivity extends NavigationActivity {

  /**
   * Zoom overlay; its visibility decides whether back closes it or leaves the screen.
   */
  private Group zoomContainer;
  private ImageView fullPhotoView;
  private ImageView imageView;

  /**
   * Set from the intent in onCreate; loadPreviewImages reads it, and accepting hands it to
   * DocumentManager.
   */
  private Document document;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.document_preview_activity);

    AnalyticsTracker.DEFAULT.trackScreenView("Document Preview");

    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    findViews();
    setupActionBar();
    setupPreviewButtons();

    // Read after the views are set up but before loadPreviewImages, which needs its image path.
    document = getIntent().getParcelableExtra("document");
    loadPreviewImages();
  }

  private void loadPreviewImages() {
    final File imageFile = new File(document.getImage().getPath(this));
    // the modification time is the cache signature, so a retaken photo is loaded anew
    final RequestBuilder<Drawable> previewRequest = Glide.with(this).asDrawable();
    previewRequest.load(imageFile);
    previewRequest.signature(new ObjectKey(imageFile.lastModified())).into(imageView);
    // A separate request loads the same file into the zoom view, with the same modification-time
    // signature.
    final RequestBuilder<Drawable> zoomRequest = Glide.with(this).asDrawable();
    zoomRequest.load(imageFile);
    zoomRequest.signature(new ObjectKey(imageFile.lastModified())).into(fullPhotoView);
  }

  private void acceptPreview() {
    AnalyticsTracker.DEFAULT.trackEvent("Document Preview", "preview.accept", null);
    // Only this path stores the document; cancel and back never call addDocument.
    DocumentManager.getInstance(this).addDocument(document);

    final Intent result = new Intent();
    result.putExtra("image_saved_successfully", true);
    setResult(RESULT_OK, result);
    finish();
  }

  private void setupPreviewButtons() {
    final ImageView openDrawer = findViewById(R.id.openDrawer);
    final ImageView back = findViewById(R.id.backButton);
    final TextView cancel = findViewById(R.id.cancelButton);

    openDrawer.setVisibility(View.GONE);
    back.setVisibility(View.GONE);
    cancel.setVisibility(View.GONE);

    back.setOnClickListener(this::onBackButtonClicked);
    cancel.setOnClickListener(this::onCancelClicked);
    findViewById(R.id.buttonAccept).setOnClickListener(this::onAcceptClicked);
    findViewById(R.id.retakeButton).setOnClickListener(this::onRetakeClicked);
    findViewById(R.id.ivClose).setOnClickListener(this::onZoomCloseClicked);

    imageView.setContentDescription(getString(R.string.photo_zoom));
    imageView.setOnClickListener(this::onZoomClicked);
  }

  private void setupActionBar() {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.show();
    }

    final TextView title = findViewById(R.id.actionBarTitle);
    title.setText(getString(R.string.document_review));
    title.setVisibility(View.VISIBLE);
  }

  private void findViews() {
    zoomContainer = findViewById(R.id.photoZoomContainer);
    fullPhotoView = findViewById(R.id.photoView);
    imageView = findViewById(R.id.image_view);
  }

  /**
   * Returns Unit because it is passed to the Kotlin dialog helper as a no-argument callback.
   */
  private Unit finishWithoutSaving() {
    final Intent result = new Intent();
    result.putExtra("image_saved_successfully", false);
    setResult(RESULT_OK, result);
    finish();
    return Unit.INSTANCE;
  }

  private void onBackButtonClicked(View view) {
    onBackPressed();
  }

  private void onCancelClicked(View view) {
    AnalyticsTracker.DEFAULT.trackEvent("Document Preview", "preview.cancel", null);
    // One callback finishes with the flag false and the other returns Unit and does nothing, so
    // the dialog can keep the preview open.
    UiHelper.INSTANCE.showMessageDialog(
      this,
      R.string.cancel_submission_warning_message,
      this::finishWithoutSaving,
      () -> Unit.INSTANCE,
      null,
      true,
      null,
      R.string.leave,
      R.string.stay
    );
  }

  private void onAcceptClicked(View view) {
    acceptPreview();
  }

  private void onRetakeClicked(View view) {
    AnalyticsTracker.DEFAULT.trackEvent("Document Preview", "preview.retake", null);
    onBackPressed();
  }

  private void onZoomCloseClicked(View view) {
    zoomContainer.setVisibility(View.GONE);
  }

  private void onZoomClicked(View view) {
    AnalyticsTracker.DEFAULT.trackEvent("Document Preview", "preview.zoom", null);
    zoomContainer.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    // The back button and retake both call this, so while the overlay is shown they only close it.
    if (zoomContainer.getVisibility() == View.VISIBLE) {
      zoomContainer.setVisibility(View.GONE);
    } else {
      // No result is set on this path, so the launching activity receives null data.
      super.onBackPressed();
    }
  }
}
