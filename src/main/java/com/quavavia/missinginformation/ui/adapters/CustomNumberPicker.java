/*
 * NumberPicker that gives each EditText child a font loaded from the app assets as the child is
 * added. Views of other types are left as they are.
 */
package com.quavavia.missinginformation.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {
    /**
     * Last font loaded by a two-argument addView. The one-argument addView uses it as it is, so it
     * is null until one of the others has run.
     */
    Typeface typeface;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyTypeface(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setTypeface(typeface);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        applyTypeface(child);
    }

    @Override
    public void addView(View child, int index,
                        ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The font is loaded again on each call and stored before applyTypeface, so the child gets
        // the font just read.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir_regular.otf");
        applyTypeface(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/avenir_regular.otf");
        applyTypeface(child);
    }

}
