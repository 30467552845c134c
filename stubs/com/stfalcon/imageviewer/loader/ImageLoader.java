package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Stand-in for StfalconImageViewer's ImageLoader (not served here): puts one image into a view. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
