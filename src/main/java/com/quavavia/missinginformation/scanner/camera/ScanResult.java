/*
 * Carries what ImageScanUtils.detectDocument returns: the outline scaled back to full-image pixels
 * and those same points in corner order; the constructor stores both references as given.
 */
package com.quavavia.missinginformation.scanner.camera;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

/** A document found in an image: its outline and its four corners. */
public class ScanResult {

    /** The four-cornered outline, in the image's pixel coordinates. */
    public final MatOfPoint contour;

    /** The corners: top left, top right, bottom right, bottom left. */
    public final Point[] corners;

    public ScanResult(MatOfPoint contour, Point[] corners) {
        this.contour = contour;
        this.corners = corners;
    }
}
