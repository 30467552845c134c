/*
 * Watches an EditText so that each edit first runs a validation callback and then shows or removes
 * a clear icon at the end of the field. The icon is loaded only when the text becomes non-blank
 * while the end slot is empty, and blank text removes it again. With no EditText, the watcher only
 * validates.
 */
package com.quavavia.missinginformation.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.quavavia.missinginformation.nysoh.R;

import androidx.core.content.ContextCompat;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ClearButtonWatcher implements TextWatcher {
    private final EditText editText;
    private final Function0<Unit> inputValidation;

    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "input");
        this.inputValidation.invoke();
        // A null EditText is allowed, and the masked constructor produces one. In that case only
        // the validation above runs.
        if (this.editText != null) {
            // Show the clear icon while there is text, hide it when the field is blank.
            if (!StringsKt.isBlank(s) && this.editText.getCompoundDrawablesRelative()[2] == null) {
                // Index 2 of the relative drawables is the end slot. The start, top and bottom
                // slots are passed as null, so any drawables already there are removed too.
                this.editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this.editText.getContext(), R.drawable.ic_clear_gray), null);
            } else if (StringsKt.isBlank(s)) {
                // Blank includes whitespace-only text such as two spaces, so that also clears
                // every compound drawable.
                this.editText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public ClearButtonWatcher(EditText editText, Function0<Unit> inputValidation) {
        Intrinsics.checkNotNullParameter(inputValidation, "inputValidation");
        this.editText = editText;
        this.inputValidation = inputValidation;
    }

    // Bit 0 of mask leaves the EditText unset.
    public ClearButtonWatcher(EditText editText, Function0 inputValidation, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : editText, inputValidation);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
