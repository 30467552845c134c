/*
 * Holds a single instance, created eagerly, whose version set is always empty. As a result,
 * DefaultUserAgentPublisher.getUserAgent always returns only its injected string.
 */
package com.google.firebase.o;

import java.util.Collections;
import java.util.Set;

/**
 * The process-wide registrar of library versions that DefaultUserAgentPublisher reads on every call,
 * beside the set its container injected.
 */
public final class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();

    private GlobalLibraryVersionRegistrar() {
    }

    public static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    /** The versions registered so far: nothing in this app registers one. */
    public Set<LibraryVersion> getRegisteredVersions() {
        // Collections.emptySet is immutable, so callers cannot register anything through it.
        return Collections.emptySet();
    }
}
