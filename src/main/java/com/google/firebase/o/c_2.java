package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds its space-separated name/version string once, in the constructor, from the injected set.
 */
public class c_2 implements i_2 {
    private final String a;
    private final d_2 b;

    c_2(Set<f_2> versions, d_2 registrar) {
        this.a = d(versions);
        this.b = registrar;
    }

    /**
     * Pairs i_2 with the shared b_2 factory, so every container builds c_2 the same way.
     */
    public static Component<i_2> b() {
        Component.Builder<i_2> builder = Component.builder(i_2.class);
        builder.add(Dependency.setOf(f_2.class));
        builder.factory(b_2.b());
        return builder.build();
    }

    /**
     * Joins each entry as "b()/c()", with one space between entries and none at the end. Two
     * entries give "x/1 y/2"; an empty set gives "". The order follows the set's iterator.
     */
    private static String d(Set<f_2> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<f_2> iterator = versions.iterator();
        while (iterator.hasNext()) {
            f_2 version = iterator.next();
            builder.append(version.b());
            builder.append('/');
            builder.append(version.c());
            // Skipping the last separator keeps the string free of a trailing space.
            if (!iterator.hasNext()) continue;
            builder.append(' ');
        }
        return builder.toString();
    }

    @Override
    public String a() {
        // The registrar's set is read on every call, so entries added later still appear. The
        // extra space is added only when that set is non-empty.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + c_2.d(this.b.b());
    }
}
