package com.quavavia.missinginformation.scanner.enums;

/** What the scanner tells the user about the document in the camera frames. */
public enum ScanHint {
    /** A document fits the frame (manual mode: ready for the capture button). */
    NO_MESSAGE,
    /** No four-cornered outline in the frame. */
    FIND_RECT,
    /** The document is too small in the frame. */
    MOVE_CLOSER,
    /** The document fills the frame up to its edges. */
    MOVE_AWAY,
    /** Auto mode found the document and is taking the picture. */
    CAPTURING_IMAGE
}
