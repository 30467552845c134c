/*
 * Adapts a no-argument validation callback to a TextWatcher. The callback runs once after every
 * text change, and the before and on-change hooks do nothing; this is ClearButtonWatcher's
 * validation without the clear icon.
 */
package com.quavavia.missinginformation.common;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class InputValidationWatcher implements TextWatcher {
    private final Function0<Unit> inputValidation;

    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "input");
        this.inputValidation.invoke();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public InputValidationWatcher(Function0<Unit> inputValidation) {
        Intrinsics.checkNotNullParameter(inputValidation, "inputValidation");
        this.inputValidation = inputValidation;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
