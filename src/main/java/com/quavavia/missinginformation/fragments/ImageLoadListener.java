package com.quavavia.missinginformation.fragments;

import android.widget.ImageView;

import c.f.a.i.a_2;

import f.d0.c.Function2;
import f.d0.d.Intrinsics;

final class ImageLoadListener implements a_2 {
    private final Function2 callback;

    ImageLoadListener(Function2 function2) {
        this.callback = function2;
    }

    @Override
    public final void a(ImageView imageView, Object obj) {
        // Forwards the image view and object to the two-argument callback on every a() call.
        Intrinsics.b(this.callback.e(imageView, obj), "invoke(...)");
    }
}
