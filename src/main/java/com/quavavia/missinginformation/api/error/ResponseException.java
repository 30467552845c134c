/*
 * Unchecked exception carrying a DefaultResponse that is fixed at construction and read back
 * through getError.
 */
package com.quavavia.missinginformation.api.error;

import com.quavavia.missinginformation.api.DefaultResponse;

@SuppressWarnings("unused")
public final class ResponseException extends RuntimeException {
    private final DefaultResponse error;

    public ResponseException(DefaultResponse error) {
        super();
        this.error = error;
    }

    /**
     * With no response given, getError returns null.
     */
    public ResponseException() {
        this(null);
    }

    public final DefaultResponse getError() {
        return error;
    }
}
