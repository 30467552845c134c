package com.quavavia.missinginformation.localization;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.g_2;

import b.g.m.h_2;

import f.d0.d.DefaultConstructorMarker;
import f.d0.d.Intrinsics;

public final class DelegatingLayoutFactory implements h_2 {
    public static final Companion Companion = new Companion(null);
    private final g_2 delegate;

    private DelegatingLayoutFactory(g_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        Intrinsics.c(context, "context");
        Intrinsics.c(attrs, "attrs");
        // The delegate creates the view first. onViewInflated then sees that same view, name and
        // attributes, and the view is returned unchanged.
        View view = this.delegate.e(parent, name, context, attrs);
        Navigator.Companion.onViewInflated(view, name, attrs);
        return  view;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Each call builds a new wrapper around delegate and passes it, with the activity's layout
         * inflater, to g_2.b.
         */
        public final void install(Activity activity, g_2 delegate) {
            Intrinsics.c(activity, "activity");
            Intrinsics.c(delegate, "delegate");
            b.g.m.g_2.b(activity.getLayoutInflater(), new DelegatingLayoutFactory(delegate, null));
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public DelegatingLayoutFactory(g_2 delegate, DefaultConstructorMarker marker) {
        this(delegate);
    }
}
