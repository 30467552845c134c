/*
 * Defines the single method for getting the user-agent string.
 */
package com.google.firebase.o;

/**
 * Publishes the user-agent string: the space-separated "name/version" entries of the libraries in use.
 */
public interface UserAgentPublisher {
    String getUserAgent();
}
