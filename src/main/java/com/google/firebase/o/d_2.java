package com.google.firebase.o;

import java.util.Collections;
import java.util.Set;

/**
 * The process-wide registrar of library versions that c_2 reads on every call, beside the set its
 * container injected.
 */
public final class d_2 {
    private static final d_2 a = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return a;
    }

    /** The versions registered so far: nothing in this app registers one. */
    public Set<f_2> b() {
        return Collections.emptySet();
    }
}
