/*
 * Checks the SSN field: SsnTextWatcher inserts the dashes into the stored text as digits arrive,
 * and SsnMaskTransformation shows X for each digit while keeping the dashes. Both are attached to
 * a plain EditText, so the test covers them together the way a screen uses them.
 */
package com.quavavia.missinginformation.common;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SSN field: dashes come in as the digits are typed and go with the digit before them; the screen shows XXX-XX-XXXX. */
@RunWith(RobolectricTestRunner.class)
public class SsnFieldTest {

    /**
     * Reads every character through charAt of the transformed sequence, so the result is what a
     * view drawing it character by character would show.
     */
    private static String shown(EditText field) {
        CharSequence masked = field.getTransformationMethod().getTransformation(field.getText(), field);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < masked.length(); i++) {
            text.append(masked.charAt(i));
        }
        return text.toString();
    }

    @Test
    public void typedDigitsGetDashesAndAMask() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new SsnTextWatcher());
        field.setTransformationMethod(new SsnMaskTransformation());
        // Appending one digit at a time fires the watcher after each, as typing does; the dashes
        // appear after the third and fifth digits.
        for (char digit : "123456789".toCharArray()) {
            field.append(String.valueOf(digit));
        }
        assertEquals("123-45-6789", field.getText().toString());
        assertEquals("XXX-XX-XXXX", shown(field));
        // a reader asking for a range gets the mask too
        assertEquals("XXX-XX", field.getTransformationMethod().getTransformation(field.getText(), field).subSequence(0, 6).toString());

        // Four deletes from 123-45-6789 take off 9, 8, 7 and 6; once 6 is gone the dash before it
        // goes too, leaving 123-45.
        for (int i = 0; i < 4; i++) {
            field.getText().delete(field.length() - 1, field.length());
        }
        assertEquals("123-45", field.getText().toString());
    }
}
