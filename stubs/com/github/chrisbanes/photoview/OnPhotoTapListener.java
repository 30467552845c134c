package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoView's tap callback (com.github.chrisbanes.photoview, not served): a tap on the photo, with
 * x and y as fractions (0..1) of the photo's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
