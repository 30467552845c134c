/*
 * An immutable pair, built only through create. It compares by both fields, so a set keeps each
 * name/version pair once.
 */
package com.google.firebase.o;

import java.util.Objects;

/**
 * One library's name and version, as DefaultUserAgentPublisher joins them into "name/version". Equal
 * name and version make equal entries, so a set holds each pair once.
 */
public final class LibraryVersion {
    private final String libraryName;
    private final String version;

    private LibraryVersion(String name, String version) {
        this.libraryName = name;
        this.version = version;
    }

    public static LibraryVersion create(String name, String version) {
        return new LibraryVersion(name, version);
    }

    public String getLibraryName() {
        return this.libraryName;
    }

    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals treats two nulls as equal, so create(null, null) made twice still counts
        // as one entry in a set.
        return other instanceof LibraryVersion && Objects.equals(this.libraryName, ((LibraryVersion) other).libraryName) && Objects.equals(this.version, ((LibraryVersion) other).version);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries hash alike, as HashSet
        // requires.
        return Objects.hash(this.libraryName, this.version);
    }
}
