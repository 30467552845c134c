package com.quavavia.missinginformation.scanner.enums;

/** What the scanner tells the user about the document in the camera frames. */
public enum ScanHint {
    /** Nothing to capture yet, or manual mode: the capture controls are on. */
    NO_MESSAGE,
    /** Auto mode found the document and is taking the picture. */
    CAPTURING_IMAGE
}
