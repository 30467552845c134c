/*
 * Offers two ways to add a LibraryVersion to the container's LibraryVersion set, which
 * DefaultUserAgentPublisher collects. create adds a fixed value. fromContext adds a factory that
 * reads the version from a Context.
 */
package com.google.firebase.o;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {
    /**
     * Registers a name with a version that is already known.
     */
    public static Component<?> create(String name, String version) {
        // intoSet wraps a value that is already built, so the name/version pair is fixed at
        // registration.
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    /**
     * Use this when the version can only be read from a Context. The extractor runs later, in LibraryVersionFactory,
     * once a Context is available.
     */
    public static Component<?> fromContext(String name, VersionExtractor<Context> extractor) {
        Component.Builder<LibraryVersion> builder = Component.intoSetBuilder(LibraryVersion.class);
        // A required dependency, so the container must supply a Context before the factory can
        // build.
        builder.add(Dependency.required(Context.class));
        builder.factory(LibraryVersionFactory.create(name, extractor));
        return builder.build();
    }

    /**
     * Returns the version string for the given value.
     */
    public interface VersionExtractor<T> {
        String extract(T value);
    }

}
