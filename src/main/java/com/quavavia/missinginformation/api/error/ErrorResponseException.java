/*
 * Unchecked exception whose only state is a DefaultResponse, read through getError.
 */
package com.quavavia.missinginformation.api.error;

import com.quavavia.missinginformation.api.DefaultResponse;

public final class ErrorResponseException extends RuntimeException {

    private DefaultResponse error;

    public final DefaultResponse getError() {
        return error;
    }
}
