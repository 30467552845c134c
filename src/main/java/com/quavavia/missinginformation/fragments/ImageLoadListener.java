package com.quavavia.missinginformation.fragments;

import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

final class ImageLoadListener implements ImageLoader {
    private final Function2 callback;

    ImageLoadListener(Function2 function2) {
        this.callback = function2;
    }

    @Override
    public final void loadImage(ImageView imageView, Object obj) {
        // Forwards the image view and object to the two-argument callback on every loadImage() call.
        Intrinsics.checkNotNullExpressionValue(this.callback.invoke(imageView, obj), "invoke(...)");
    }
}
