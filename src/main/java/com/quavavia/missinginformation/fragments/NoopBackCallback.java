package com.quavavia.missinginformation.fragments;

/**
 * Created enabled, so while registered, every back press reaches b() and does nothing.
 */
public final class NoopBackCallback extends androidx.activity.b_2 {
    NoopBackCallback(boolean enabled) {
        super(enabled);
    }

    // Intentionally ignores the back press.
    @Override
    public void b() {
    }
}
