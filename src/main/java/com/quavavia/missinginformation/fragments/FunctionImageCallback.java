package com.quavavia.missinginformation.fragments;

import android.widget.ImageView;

/**
 * Adapts a two-argument function to the image callback interface. It passes the view and item
 * through unchanged.
 */
final class FunctionImageCallback implements c.f.a.i.a_2 {
    private final f.d0.c.p callback;

    @Override
    public final void a(ImageView imageView, Object item) {
        this.callback.e(imageView, item);
    }

    FunctionImageCallback(f.d0.c.p callback) {
        this.callback = callback;
    }
}
