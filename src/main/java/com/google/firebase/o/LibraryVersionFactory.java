/*
 * Keeps a name and an extractor. create asks the container for the Context, passes it to the
 * extractor, and pairs the result with the name.
 */
package com.google.firebase.o;

import android.content.Context;

/**
 * Keeps the name and extractor so the version is computed when the component is built, not when it
 * is registered.
 */
final class LibraryVersionFactory implements com.google.firebase.components.ComponentFactory {
    private final String name;
    /**
     * Stored raw, so extract accepts the Object from container.get without a cast; fromContext
     * passes only a VersionExtractor<Context>.
     */
    private final LibraryVersionComponent.VersionExtractor extractor;

    private LibraryVersionFactory(String name, LibraryVersionComponent.VersionExtractor extractor) {
        this.name = name;
        this.extractor = extractor;
    }

    public static com.google.firebase.components.ComponentFactory create(String name, LibraryVersionComponent.VersionExtractor extractor) {
        return new LibraryVersionFactory(name, extractor);
    }

    /**
     * The extractor runs on every call, with the Context taken from the container at that moment.
     */
    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        // Each call builds a new LibraryVersion. An extractor that returns null gives a null
        // version, which toUserAgent appends as null.
        return LibraryVersion.create(this.name, this.extractor.extract(container.get(Context.class)));
    }
}
