package io.camunda.security.client;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A successfully fetched token. Two points in time are kept per token. refreshAt tells when the SDK
 * asks for a fresh token, expiresAt tells when the old token stops being usable for the old token
 * fallback on a failed refresh. Both are derived from the send time and the lifetime of the token.
 */
final class CachedToken {

  private static final Logger LOG = LoggerFactory.getLogger(CachedToken.class);

  /**
   * Refresh starts this long before expiry. For short lifetimes it is capped at half the lifetime
   * further down.
   */
  private static final Duration REFRESH_SKEW = Duration.ofSeconds(30);

  private final String authorizationHeader;
  private final String accessToken;
  // both are null when the response has no expires_in, so that the token is not cached
  private final Instant refreshAt;
  /**
   * expiresAt is sentAt plus the full lifetime, with no skew subtracted.
   */
  private final Instant expiresAt;

  private CachedToken(
      final String authorizationHeader,
      final String accessToken,
      final Instant refreshAt,
      final Instant expiresAt) {
    this.authorizationHeader = authorizationHeader;
    this.accessToken = accessToken;
    this.refreshAt = refreshAt;
    this.expiresAt = expiresAt;
  }

  // lifetime <= 0 means that the response had no expires_in. Without a lifetime neither a refresh
  // point in time nor an expiry point in time can be calculated, so the token is not cached.
  static CachedToken of(
      final String authorizationHeader,
      final String accessToken,
      final Instant sentAt,
      final long lifetimeSeconds,
      final String clientId) {
    if (lifetimeSeconds <= 0) {
      LOG.debug("Token response of client '{}' has no expires_in; the token is not cached", clientId);
      // The token is still returned for the current request. A null refreshAt is what keeps the
      // caller from caching it.
      return new CachedToken(authorizationHeader, accessToken, null, null);
    }
    final Duration lifetime = Duration.ofSeconds(lifetimeSeconds);
    // The skew is at most half the lifetime. Otherwise lifetimes shorter than the skew would lead
    // to a refresh before the very first request.
    final Duration skew = REFRESH_SKEW.compareTo(lifetime.dividedBy(2)) < 0
        ? REFRESH_SKEW
        : lifetime.dividedBy(2);
    try {
      return new CachedToken(
          authorizationHeader, accessToken, sentAt.plus(lifetime).minus(skew), sentAt.plus(lifetime));
    } catch (DateTimeException | ArithmeticException tooBig) {
      // An absurdly long expires_in goes beyond the range of Instant. The token is then handled
      // like one without a lifetime and is not cached.
      LOG.debug("expires_in in the token response of client '{}' is out of range; the token is not cached",
          clientId);
      return new CachedToken(authorizationHeader, accessToken, null, null);
    }
  }

  String authorizationHeader() {
    return authorizationHeader;
  }

  String accessToken() {
    return accessToken;
  }

  Instant refreshAt() {
    return refreshAt;
  }

  Instant expiresAt() {
    return expiresAt;
  }
}
