package com.google.firebase.o;

public final class e_2 {
    /**
     * Returns null instead of failing when f.f_2 is absent at runtime, so callers must handle
     * null.
     */
    public static String a() {
        try {
            return f.f_2.g.toString();
        }
        catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
