package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {
    /**
     * Registers a name with a version that is already known.
     */
    public static Component<?> a(String name, String version) {
        return Component.intoSet(f_2.a(name, version), f_2.class);
    }

    /**
     * Use this when the version can only be read from a Context. The extractor runs later, in g_2,
     * once a Context is available.
     */
    public static Component<?> b(String name, a_2<Context> extractor) {
        Component.Builder<f_2> builder = Component.intoSetBuilder(f_2.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(g_2.b(name, extractor));
        return builder.build();
    }

    /**
     * Returns the version string for the given value.
     */
    public interface a_2<T> {
        String a(T value);
    }

}
