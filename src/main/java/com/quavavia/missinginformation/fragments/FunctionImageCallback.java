/*
 * Adapts a Kotlin two-argument function to the image viewer's ImageLoader, so each loadImage call
 * passes the ImageView and the item straight to that function.
 */
package com.quavavia.missinginformation.fragments;

import android.widget.ImageView;

final class FunctionImageCallback implements com.stfalcon.imageviewer.loader.ImageLoader {
    private final kotlin.jvm.functions.Function2 callback;

    @Override
    public final void loadImage(ImageView imageView, Object item) {
        this.callback.invoke(imageView, item);
    }

    FunctionImageCallback(kotlin.jvm.functions.Function2 callback) {
        this.callback = callback;
    }
}
