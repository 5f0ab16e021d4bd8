package io.camunda.security.client;

import java.io.IOException;

/**
 * A token request that gave no usable token. It is an IOException, so that applyCredentials can
 * report it like any other failure to reach the token endpoint.
 */
public final class TokenRequestException extends IOException {

  private static final long serialVersionUID = 1L;

  // -1 when no HTTP response was received
  private final int status;
  // the OAuth error code and description; null unless the endpoint sent an OAuth error response
  private final String error;
  private final String errorDescription;

  public TokenRequestException(
      final String message,
      final int status,
      final String error,
      final String errorDescription,
      final Throwable cause) {
    super(message, cause);
    this.status = status;
    this.error = error;
    this.errorDescription = errorDescription;
  }

  public int getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }

  public String getErrorDescription() {
    return errorDescription;
  }
}
