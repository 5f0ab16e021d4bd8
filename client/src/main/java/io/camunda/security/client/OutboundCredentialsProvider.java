package io.camunda.security.client;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Supplies authorization headers for outbound HTTP requests.
 *
 * <p>Implementations must be safe for concurrent use and should be closed when their backing
 * resources are no longer needed.
 */
public interface OutboundCredentialsProvider extends AutoCloseable {

  /**
   * Supplies the credentials for one request attempt.
   *
   * <p>An IOException signals that no credentials can be supplied, for example because a token
   * request failed or the provider is closed.
   */
  void applyCredentials(CredentialsApplier applier) throws IOException;

  /**
   * Reports whether a response with the given status justifies one more request with fresh
   * credentials.
   */
  boolean shouldRetryRequest(StatusCode statusCode);

  /**
   * Releases resources that are owned by this provider.
   *
   * <p>The default implementation does nothing.
   */
  @Override
  default void close() {}

  @FunctionalInterface
  interface CredentialsApplier {
    /**
     * Receives the header name and value. Both providers here call it once per applyCredentials.
     */
    void put(String name, String value);
  }

  /** Status information the provider can base its decision on. */
  interface StatusCode {
    int code();

    boolean isUnauthorized();

    /**
     * Only 401 counts as unauthorized. 403 and every other status do not.
     */
    static StatusCode ofHttp(final int httpStatus) {
      return new StatusCode() {
        @Override
        public int code() {
          return httpStatus;
        }

        @Override
        public boolean isUnauthorized() {
          return httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED;
        }
      };
    }
  }
}
