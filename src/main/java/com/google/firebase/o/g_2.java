package com.google.firebase.o;

import android.content.Context;

/**
 * Keeps the name and extractor so the version is computed when the component is built, not when it
 * is registered.
 */
final class g_2 implements com.google.firebase.components.ComponentFactory {
    private final String a;
    private final h_2.a_2 b;

    private g_2(String name, h_2.a_2 extractor) {
        this.a = name;
        this.b = extractor;
    }

    public static com.google.firebase.components.ComponentFactory b(String name, h_2.a_2 extractor) {
        return new g_2(name, extractor);
    }

    /**
     * The extractor runs on every call, with the Context taken from the container at that moment.
     */
    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return f_2.a(this.a, this.b.a((Context)container.get(Context.class)));
    }
}
