/*
 * Wraps an AppCompatDelegate as a LayoutInflater factory. Each view is first created by the
 * delegate, and then that view, its tag name and its attributes are passed to
 * LocalizedResources.loader.applyAttributes before the view is returned. Installer.install sets a
 * new wrapper as the factory of an activity's layout inflater, so every view that inflater creates
 * afterwards goes through both steps.
 */
package com.quavavia.missinginformation.localization;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.LayoutInflaterCompat;
import androidx.core.view.LayoutInflaterFactory;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DelegatingLayoutFactory implements LayoutInflaterFactory {
    public static final Installer Companion = new Installer(null);
    private final AppCompatDelegate delegate;

    /**
     * Private, so instances come only from the public constructor with the marker argument, which
     * Installer uses.
     */
    private DelegatingLayoutFactory(AppCompatDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        View view = this.delegate.createView(parent, name, context, attrs);
        // applyAttributes gets whatever createView returned, after AppCompat has created the view
        // and before the inflater receives it.
        LocalizedResources.loader.applyAttributes(view, name, attrs);
        return  view;
    }

    public static final class Installer {
        private Installer() {
        }

        /**
         * Each call builds a new wrapper around delegate and passes it, with the activity's layout
         * inflater, to LayoutInflaterCompat.setFactory.
         */
        public final void install(Activity activity, AppCompatDelegate delegate) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(delegate, "delegate");
            LayoutInflaterCompat.setFactory(activity.getLayoutInflater(), new DelegatingLayoutFactory(delegate, null));
        }

        public Installer(DefaultConstructorMarker marker) {
            this();
        }
    }

    public DelegatingLayoutFactory(AppCompatDelegate delegate, DefaultConstructorMarker marker) {
        this(delegate);
    }
}
