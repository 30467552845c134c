/*
 * Builds a CustomNumberPicker on a bare Robolectric activity. It then checks that the EditText
 * among the picker's direct children uses the same Typeface object the picker keeps in its
 * typeface field.
 */
package com.quavavia.missinginformation.ui.adapters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The number picker gives its value field the regular font of the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class CustomNumberPickerTest {

    @Test
    public void valueFieldHasTheRegularFont() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomNumberPicker picker = new CustomNumberPicker(activity, null);
        EditText value = null;
        for (int i = 0; i < picker.getChildCount(); i++) {
            // The last EditText child wins; with none, value stays null and getTypeface fails the
            // test.
            if (picker.getChildAt(i) instanceof EditText) value = (EditText) picker.getChildAt(i);
        }
        assertNotNull(picker.typeface);
        assertSame(picker.typeface, value.getTypeface());
    }
}
