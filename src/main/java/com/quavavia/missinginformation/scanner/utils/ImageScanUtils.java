/*
 * detectDocument grays, shrinks, blurs and edge-traces the image, keeps the largest convex
 * four-point contour and scales it back, with sortCorners ordering it. cropBitmap warps four
 * corners to a flat rectangle, and the polygon helpers work on corners keyed top left, top right,
 * bottom left, bottom right.
 */
package com.quavavia.missinginformation.scanner.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.quavavia.missinginformation.scanner.camera.ScanResult;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/** Finding a document's outline in an image and cropping the image to it (OpenCV). */
public final class ImageScanUtils {

    /** Images are searched at this size at most (longer side, pixels); results are scaled back. */
    private static final int DETECTION_SIZE = 500;

    private ImageScanUtils() {
    }

    /**
     * The largest convex four-cornered outline in the image (gray, RGB or RGBA), or null when there
     * is none.
     */
    public static ScanResult detectDocument(Mat image) {
        // A new one-channel Mat is used, so the caller's image stays unchanged.
        Mat gray = new Mat();
        if (image.channels() == 4) {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY);
        } else if (image.channels() == 3) {
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGB2GRAY);
        } else {
            image.copyTo(gray);
        }
        // scale is at least 1: a 2000x1500 frame gives 2000 / 500 = 4 and is searched at 500x375,
        // while a 400x300 frame gives 1 and keeps its size.
        double scale = Math.max(1.0, Math.max(gray.rows(), gray.cols()) / (double) DETECTION_SIZE);
        if (scale > 1.0) {
            Imgproc.resize(gray, gray, new Size(gray.cols() / scale, gray.rows() / scale));
        }

        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Mat edges = new Mat();
        Imgproc.Canny(gray, edges, 75, 200);
        // A 3x3 dilation thickens edges so small gaps close and a page border can come out as one
        // closed contour.
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));

        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        MatOfPoint2f best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            // The tolerance is 2% of the closed perimeter, e.g. 20 pixels for a 1000-pixel
            // outline, so slightly wavy sides straighten and a page reduces to four points.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Math.abs(Imgproc.contourArea(approx));
            // A candidate needs four points, more area than the best so far and convexity; on
            // equal areas the first one found stays.
            if (approx.total() == 4 && area > bestArea
                    && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                best = approx;
                bestArea = area;
            }
        }
        if (best == null) {
            return null;
        }

        // The points are in the shrunken image's coordinates; multiplying by scale moves them
        // back, e.g. (120, 80) at scale 4 becomes (480, 320).
        Point[] points = best.toArray();
        for (Point point : points) {
            point.x *= scale;
            point.y *= scale;
        }
        return new ScanResult(new MatOfPoint(points), sortCorners(points));
    }

    /** Orders four corners as top left, top right, bottom right, bottom left. */
    private static Point[] sortCorners(Point[] points) {
        Point[] sorted = new Point[4];
        for (Point p : points) {
            // Top left has the smallest x + y and bottom right the largest; strict comparisons
            // keep the first point on a tie.
            if (sorted[0] == null || p.x + p.y < sorted[0].x + sorted[0].y) {
                sorted[0] = p;
            }
            if (sorted[2] == null || p.x + p.y > sorted[2].x + sorted[2].y) {
                sorted[2] = p;
            }
            // Top right has the largest x - y and bottom left the largest y - x. For (10,10),
            // (110,20), (100,120), (5,110) these pick (110,20) and (5,110), and the sums pick
            // (10,10) and (100,120).
            if (sorted[1] == null || p.x - p.y > sorted[1].x - sorted[1].y) {
                sorted[1] = p;
            }
            if (sorted[3] == null || p.y - p.x > sorted[3].y - sorted[3].x) {
                sorted[3] = p;
            }
        }
        return sorted;
    }

    /**
     * The polygon used when no document was found: the whole picture, as top left, top right,
     * bottom left, bottom right.
     */
    public static ArrayList<PointF> getPolygonDefaultPoints(Bitmap bitmap) {
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(0, 0));
        points.add(new PointF(bitmap.getWidth(), 0));
        points.add(new PointF(0, bitmap.getHeight()));
        points.add(new PointF(bitmap.getWidth(), bitmap.getHeight()));
        return points;
    }

    /**
     * True when the points (keys 0-3: top left, top right, bottom left, bottom right) make a
     * quadrilateral of that shape.
     */
    public static boolean isValidPolygon(SparseArray<PointF> points) {
        if (points.size() != 4) {
            return false;
        }
        PointF topLeft = points.get(0);
        PointF topRight = points.get(1);
        PointF bottomLeft = points.get(2);
        PointF bottomRight = points.get(3);
        // Each pair must be strictly ordered: a top right at the same x as top left fails.
        return topLeft.x < topRight.x && bottomLeft.x < bottomRight.x
                && topLeft.y < bottomLeft.y && topRight.y < bottomRight.y;
    }

    /** The quadrilateral of the bitmap seen straight on: a new bitmap as wide and high as its sides. */
    public static Bitmap cropBitmap(Bitmap bitmap, Point topLeft, Point topRight, Point bottomLeft,
            Point bottomRight) {
        // Each output side is the longer opposite edge: a top edge from (0,0) to (300,40), about
        // 302.7, beats a 300 bottom edge and rounds below to 303.
        double width = Math.max(distance(topLeft, topRight), distance(bottomLeft, bottomRight));
        double height = Math.max(distance(topLeft, bottomLeft), distance(topRight, bottomRight));

        Mat source = new Mat();
        Utils.bitmapToMat(bitmap, source);
        MatOfPoint2f from = new MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft);
        MatOfPoint2f to = new MatOfPoint2f(new Point(0, 0), new Point(width, 0),
                new Point(width, height), new Point(0, height));
        Mat transform = Imgproc.getPerspectiveTransform(from, to);
        Mat cropped = new Mat();
        Size size = new Size(Math.round(width), Math.round(height));
        Imgproc.warpPerspective(source, cropped, transform, size);

        Bitmap result = Bitmap.createBitmap((int) size.width, (int) size.height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(cropped, result);
        return result;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
