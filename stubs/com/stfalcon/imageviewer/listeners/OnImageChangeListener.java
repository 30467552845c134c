package com.stfalcon.imageviewer.listeners;

/** Stand-in for StfalconImageViewer's OnImageChangeListener (not served here). */
public interface OnImageChangeListener {
    void onImageChange(int position);
}
