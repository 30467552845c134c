package com.quavavia.missinginformation.common;

import android.text.Editable;
import android.text.TextWatcher;

import f.Unit;

import f.d0.c.Function0;
import f.d0.d.Intrinsics;

/**
 * Runs the validation callback after every text change. The other two TextWatcher hooks do
 * nothing.
 */
public final class InputValidationWatcher implements TextWatcher {
    private final Function0<Unit> inputValidation;

    public void afterTextChanged(Editable s) {
        Intrinsics.c(s, "input");
        this.inputValidation.a();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public InputValidationWatcher(Function0<Unit> function0) {
        Intrinsics.c(function0, "inputValidation");
        this.inputValidation = function0;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
