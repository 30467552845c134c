/*
 * Produces the user-agent string from LibraryVersion entries. The set the container injects is
 * joined once, at construction. The global registrar's set is joined again on every getUserAgent
 * call and appended after a space. component() declares a dependency on every LibraryVersion in
 * the container and leaves construction to UserAgentPublisherFactory.
 */
package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds its space-separated name/version string once, in the constructor, from the injected set.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {
    /**
     * Holds the joined form of the injected set, which never changes after construction.
     */
    private final String javaSDKVersionUserAgent;
    private final GlobalLibraryVersionRegistrar registrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> versions, GlobalLibraryVersionRegistrar registrar) {
        this.javaSDKVersionUserAgent = toUserAgent(versions);
        this.registrar = registrar;
    }

    /**
     * Pairs UserAgentPublisher with the shared UserAgentPublisherFactory, so every container builds
     * DefaultUserAgentPublisher the same way.
     */
    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        // setOf gathers every LibraryVersion contributed through Component.intoSet, including
        // those from LibraryVersionComponent.
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(UserAgentPublisherFactory.getInstance());
        return builder.build();
    }

    /**
     * Joins each entry as "getLibraryName()/getVersion()", with one space between entries and none at the end. Two
     * entries give "x/1 y/2"; an empty set gives "". The order follows the set's iterator.
     */
    private static String toUserAgent(Set<LibraryVersion> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            builder.append(version.getLibraryName());
            builder.append('/');
            builder.append(version.getVersion());
            // Skipping the last separator keeps the string free of a trailing space.
            if (!iterator.hasNext()) continue;
            builder.append(' ');
        }
        return builder.toString();
    }

    @Override
    public String getUserAgent() {
        // The registrar's set is read on every call, so entries added later still appear. The
        // extra space is added only when that set is non-empty.
        if (this.registrar.getRegisteredVersions().isEmpty()) {
            return this.javaSDKVersionUserAgent;
        }
        // Example: injected "x/1" and registrar set {y/2} give "x/1 y/2". An empty injected set
        // with registrar {y/2} gives " y/2".
        return this.javaSDKVersionUserAgent + ' ' + DefaultUserAgentPublisher.toUserAgent(this.registrar.getRegisteredVersions());
    }
}
