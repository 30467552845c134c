package com.quavavia.missinginformation.fragments;

/**
 * Created enabled, so while registered, every back press reaches handleOnBackPressed() and does nothing.
 */
public final class NoopBackCallback extends androidx.activity.OnBackPressedCallback {
    NoopBackCallback(boolean enabled) {
        super(enabled);
    }

    // Intentionally ignores the back press.
    @Override
    public void handleOnBackPressed() {
    }
}
