/*
 * Unchecked exception that carries a DefaultResponse in a public field, for callers to read after
 * catching it.
 */
package com.quavavia.missinginformation.api.error;

import com.quavavia.missinginformation.api.DefaultResponse;

public class ApiException extends RuntimeException {
  public DefaultResponse error;

  public ApiException(DefaultResponse error) {
    super();
    this.error = error;
  }
}
