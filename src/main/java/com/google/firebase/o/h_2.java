package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.q;

public class h_2 {
    /**
     * Registers a name with a version that is already known.
     */
    public static com.google.firebase.components.d_2<?> a(String name, String version) {
        return com.google.firebase.components.d_2.g(f_2.a(name, version), f_2.class);
    }

    /**
     * Use this when the version can only be read from a Context. The extractor runs later, in g_2,
     * once a Context is available.
     */
    public static com.google.firebase.components.d_2<?> b(String name, a_2<Context> extractor) {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.h(f_2.class);
        builder.b(q.i(Context.class));
        builder.f(g_2.b(name, extractor));
        return builder.d();
    }

    /**
     * Returns the version string for the given value.
     */
    public interface a_2<T> {
        String a(T value);
    }

}
