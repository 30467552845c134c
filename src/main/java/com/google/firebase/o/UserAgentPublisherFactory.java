/*
 * Builds the user-agent publisher for a component container, from the container's set of
 * LibraryVersion entries and the global version registrar's instance.
 */
package com.google.firebase.o;

/**
 * Holds no state, so one shared instance serves every container that asks for the factory.
 */
final class UserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory {
    /**
     * Created when the class loads; getInstance always hands back this same object.
     */
    private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    private UserAgentPublisherFactory() {}

    public static com.google.firebase.components.ComponentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The set read from the container becomes the fixed part of the string that
     * DefaultUserAgentPublisher builds once.
     */
    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
