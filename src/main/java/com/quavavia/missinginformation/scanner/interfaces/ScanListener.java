package com.quavavia.missinginformation.scanner.interfaces;

import android.graphics.Bitmap;

import com.quavavia.missinginformation.scanner.enums.ScanHint;

/** Callbacks of the CameraScannerView, on the main thread. */
public interface ScanListener {

    /** The camera is open and shows its preview; capture, mode and flash may now be used. */
    void onScannerReady();

    /** The picture taken, upright. */
    void onBitmapReceived(Bitmap bitmap);

    /** The hint for the current frames changed. */
    void onScanHintChanged(ScanHint scanHint);
}
