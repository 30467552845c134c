/*
 * Reports the Kotlin runtime's version as text, when the Kotlin standard library is present.
 */
package com.google.firebase.o;

public final class KotlinDetector {
    /**
     * Returns null instead of failing when kotlin.KotlinVersion is absent at runtime, so callers must handle
     * null.
     */
    public static String detectVersion() {
        try {
            // Reading CURRENT loads KotlinVersion, which is where an absent library shows up as
            // NoClassDefFoundError.
            return kotlin.KotlinVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
