package com.google.firebase.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The process-wide registrar of library versions that c_2 reads on every call, beside the set its
 * container injected.
 */
public final class d_2 {
    private static final d_2 a = new d_2();
    private final Set<f_2> b = new HashSet<>();

    private d_2() {
    }

    public static d_2 a() {
        return a;
    }

    /** A copy of the versions registered so far. */
    public Set<f_2> b() {
        synchronized (this.b) {
            return Collections.unmodifiableSet(new HashSet<>(this.b));
        }
    }
}
