package com.stfalcon.imageviewer.listeners;

/** Stand-in for StfalconImageViewer's OnDismissListener (not served here). */
public interface OnDismissListener {
    void onDismiss();
}
