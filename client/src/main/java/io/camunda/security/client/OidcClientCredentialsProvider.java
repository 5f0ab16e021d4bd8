package io.camunda.security.client;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and caches OAuth 2.0 access tokens with the client-credentials grant. One object per
 * credential set.
 */
public final class OidcClientCredentialsProvider implements OutboundCredentialsProvider {

  // A failure with the same cause as before escalates to WARN only every 100 times.
  static final int WARN_EVERY = 100;

  private static final Logger LOG = LoggerFactory.getLogger(OidcClientCredentialsProvider.class);

  private final OidcClientCredentialsConfiguration config;
  private final Clock clock;
  /**
   * The worker sends the token requests and holds the closed state that close() sets.
   */
  private final TokenRequestWorker worker;
  // fair, so that waiting callers get the lock in arrival order
  private final ReentrantLock lock = new ReentrantLock(true);

  // Cache state. Written only inside the lock, read outside as well. Tokens without a lifetime are
  // never cached.
  private volatile CachedToken cached;

  // Used only within the lock, so that a repeating failure cause does not flood the log.
  private String lastLoggedFailure;
  /**
   * Counts repeats of lastLoggedFailure since its last WARN. It restarts at 0 with every WARN and
   * every new cause.
   */
  private int repeats;

  public OidcClientCredentialsProvider(final OidcClientCredentialsConfiguration config) {
    // Uses the system UTC clock and the default sender.
    this(config, Clock.systemUTC(), TokenRequestWorker::sendOverConnection);
  }

  // the given clock with the default sender
  OidcClientCredentialsProvider(final OidcClientCredentialsConfiguration config, final Clock clock) {
    this(config, clock, TokenRequestWorker::sendOverConnection);
  }

  OidcClientCredentialsProvider(
      final OidcClientCredentialsConfiguration config,
      final Clock clock,
      final TokenRequestWorker.TokenSender sender) {
    this.config = config;
    this.clock = clock;
    worker = new TokenRequestWorker(config, sender);
  }

  @Override
  public void applyCredentials(final CredentialsApplier applier) throws IOException {
    // close() is terminal: afterwards, no token is served, not even from the cache.
    if (worker.isClosed()) {
      throw worker.noResponse("the provider is closed", null);
    }
    // Fast path: a usable token is read from the volatile field outside the lock. Only an expired
    // or missing token starts a refresh.
    final CachedToken token = cached;
    // cached is read once into token, so the usability check and the header always come from the
    // same object even if another thread replaces the field meanwhile.
    applier.put("Authorization", (isUsable(token) ? token : refresh(null)).authorizationHeader());
  }

  @Override
  public boolean shouldRetryRequest(final StatusCode statusCode) {
    // Only 401 can lead to a retry. After close() no retry is offered either.
    if (!statusCode.isUnauthorized() || worker.isClosed()) {
      return false;
    }
    final CachedToken seen = cached;
    if (seen == null) {
      return true; // no cached token to compare with
    }
    try {
      // A retry is worthwhile only if the refresh yields a different access token. The same token
      // would be rejected again. Passing seen makes the refresh drop it and never fall back to it.
      return !seen.accessToken().equals(refresh(seen).accessToken());
    } catch (final TokenRequestException e) {
      // an interrupt is not a token failure worth a WARN
      if (Thread.currentThread().isInterrupted()) {
        LOG.debug(
            "Client '{}' was interrupted while waiting for a token; no retry", config.clientId());
      } else {
        LOG.warn(
            "Cannot retry after an unauthorized response: token request for client '{}' failed: {}",
            config.clientId(),
            e.getMessage());
      }
      return false;
    }
  }

  @Override
  public void close() {
    worker.close();
  }

  // rejected is the token that was answered with 401. If it is still the cached one, it is
  // discarded and a new token is fetched; if another thread has already replaced it, the newer
  // one is used. Without a rejected token, a usable token from the cache is reused.
  private CachedToken refresh(final CachedToken rejected) throws TokenRequestException {
    // One deadline for the lock wait and the token request: the fetch after the lock gets
    // whatever is left of it.
    final long deadline = System.nanoTime() + config.requestTimeout().toNanos();
    // The lock is taken before the try, so finally never unlocks a lock this thread does not hold.
    acquireLock(deadline);
    try {
      CachedToken current = cached;
      // Compared by identity, so only the exact rejected object is dropped. A newer token set by
      // another thread stays.
      if (rejected != null && current == rejected) {
        // the rejected token must not be served again
        cached = null;
        current = null;
      }
      // Another thread may have refreshed while this one waited. Its token is reused instead of
      // sending a second request.
      if (isUsable(current)) {
        return current;
      }
      // after a 401 there is no fallback to the old token
      return fetchOrKeepOld(current, rejected == null, deadline);
    } finally {
      lock.unlock();
    }
  }

  private void acquireLock(final long deadline) throws TokenRequestException {
    try {
      final long nanosLeft = TokenRequestWorker.remaining(deadline);
      if (!lock.tryLock(nanosLeft, TimeUnit.NANOSECONDS)) {
        // Status -1 marks a failure without an HTTP response. With no cause, causeOf groups it as
        // "no-response".
        throw new TokenRequestException(
            "Timed out after "
                + config.requestTimeout()
                + " waiting for a token request of client '"
                + config.clientId()
                + "'",
            -1,
            null,
            null,
            null);
      }
    } catch (final InterruptedException interrupted) {
      // Restores the interrupt flag. The callers check it to skip the WARN, the retry and the
      // old-token fallback.
      Thread.currentThread().interrupt();
      throw new TokenRequestException(
          "Interrupted while waiting for an access token for client '" + config.clientId() + "'",
          -1,
          null,
          null,
          interrupted);
    }
  }

  private CachedToken fetchOrKeepOld(
      final CachedToken old, final boolean mayKeepOld, final long deadline)
      throws TokenRequestException {
    try {
      final CachedToken token = fetchToken(deadline);
      // a response without an expires_in is handed out once, but not cached
      cached = token.refreshAt() != null ? token : null;
      // A success ends the current failure series, so the next failure logs a WARN again.
      lastLoggedFailure = null;
      return token;
    } catch (final TokenRequestException e) {
      // No fallback and no failure log after a 401, after close() or on an interrupt.
      if (mayKeepOld
          && !worker.isClosed()
          && !Thread.currentThread().isInterrupted()) {
        // old comes from the cache, so its expiresAt is never null. It has passed refreshAt, so
        // the fallback only covers the skew window, for example the last 30 s of a 3600 s
        // lifetime.
        if (old != null && clock.instant().isBefore(old.expiresAt())) {
          logFailure(
              FailureState.KEPT_OLD,
              e,
              config.clientId(),
              old.expiresAt(),
              e.getMessage());
          // cached still holds old, so the next caller tries the fetch again.
          return old;
        }
        logFailure(FailureState.NO_TOKEN, e, config.clientId(), e.getMessage());
        throw e;
      }
      throw e;
    }
  }

  // Both failure states share the same throttling per state and cause.
  private enum FailureState {
    NO_TOKEN("No valid token for client '{}' is cached, and the token request failed: {}"),
    KEPT_OLD("Token refresh for client '{}' failed; the old token is used until {}: {}");

    private final String message;

    FailureState(final String message) {
      this.message = message;
    }
  }

  private void logFailure(
      final FailureState state, final TokenRequestException cause, final Object... arguments) {
    // The state is part of the key, so switching between NO_TOKEN and KEPT_OLD with the same cause
    // logs a WARN again.
    final String key = state.name() + " " + causeOf(cause);
    if (!key.equals(lastLoggedFailure)) {
      // each new cause becomes a WARN once
      lastLoggedFailure = key;
      repeats = 0;
      LOG.warn(state.message, arguments);
    } else if (++repeats == WARN_EVERY) {
      repeats = 0;
      LOG.warn(state.message + " ({} more failures with the same cause since the last WARN)",
          append(arguments, WARN_EVERY));
    } else {
      LOG.debug(state.message, arguments);
    }
  }

  /**
   * Adds the count as the argument for the extra {} placeholder of the periodic WARN.
   */
  private static Object[] append(final Object[] arguments, final Object extra) {
    final Object[] result = Arrays.copyOf(arguments, arguments.length + 1);
    result[result.length - 1] = extra;
    return result;
  }

  // Groups "the same cause": HTTP status and error, or without a response the class of the
  // underlying exception.
  private static String causeOf(final TokenRequestException cause) {
    if (cause.getStatus() != -1) {
      return "HTTP " + cause.getStatus() + " " + cause.getError();
    }
    // Only the simple class name counts, so failures of one exception type with different messages
    // are one cause.
    return cause.getCause() == null ? "no-response" : cause.getCause().getClass().getSimpleName();
  }

  // null (no token cached) makes a token unusable
  private boolean isUsable(final CachedToken token) {
    // At refreshAt itself the token is no longer usable. Cached tokens always have a non-null
    // refreshAt.
    return token != null && clock.instant().isBefore(token.refreshAt());
  }

  private CachedToken fetchToken(final long deadline) throws TokenRequestException {
    try {
      return requestToken(deadline);
    } catch (final TokenRequestException failed) {
      // Passed on unchanged, so status and error stay available to causeOf.
      throw failed;
    } catch (final IOException | RuntimeException failed) {
      // only the type goes into the message; the original failure is kept as the cause
      throw new TokenRequestException(
          String.format(
              "Token request for client '%s' to %s failed: %s",
              config.clientId(), config.redactedTokenUri(), failed.getClass().getSimpleName()),
          -1,
          null,
          null,
          failed);
    }
  }

  private CachedToken requestToken(final long deadline) throws IOException {
    // The secret is not logged.
    LOG.debug("Requesting access token for client '{}' from {}", config.clientId(), config.redactedTokenUri());

    final HTTPRequest request = TokenResponses.buildRequest(config);
    // The clock is sampled before the send, so the lifetime is counted from the earliest moment.
    final Instant sentAt = clock.instant();
    final HTTPResponse response = worker.send(request, deadline);

    // Only status 200 is a successful token response.
    if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
      throw TokenResponses.failure(response, config.clientId());
    }
    return TokenResponses.parseToken(response, sentAt, config.clientId());
  }
}
