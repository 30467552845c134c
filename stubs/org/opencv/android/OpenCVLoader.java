package org.opencv.android;

/**
 * Stand-in for the OpenCV Android SDK's loader (which loads libopencv_java4.so from the APK): here
 * the native library comes from the org.openpnp:opencv jar, which holds it for Linux x86-64 and
 * Arm64 (and macOS/Windows) and picks the one of the running machine.
 */
public class OpenCVLoader {

    private static boolean loaded;

    /** Loads OpenCV's native library once; true when it is usable. */
    public static synchronized boolean initLocal() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
