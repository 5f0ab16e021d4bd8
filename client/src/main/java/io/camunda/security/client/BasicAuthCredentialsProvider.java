package io.camunda.security.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The basic authorization header is constant. It is therefore created once in the constructor and
 * reused for every request.
 */
public final class BasicAuthCredentialsProvider implements OutboundCredentialsProvider {

  private final String headerValue;

  public BasicAuthCredentialsProvider(final BasicAuthConfiguration configuration) {
    // Username and password are joined with one colon before UTF-8 and Base64 encoding. For
    // example, "a" and "b" become "a:b", so a colon inside the username would shift the split.
    final String credentials =
        configuration.username() + ':' + configuration.password();
    headerValue =
        "Basic "
            + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void applyCredentials(final CredentialsApplier applier) {
    // Every call puts the same precomputed header, whatever the request.
    applier.put("Authorization", headerValue);
  }

  @Override
  public boolean shouldRetryRequest(final StatusCode statusCode) {
    // The credentials are fixed, so a retry would send the same header again.
    return false;
  }
}
