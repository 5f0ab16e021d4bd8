/*
 * Checks that an HMAC-signed JWT cookie token adapter gives back the subject it issued, and
 * refuses tokens signed with another secret, already expired, or not a JWT at all. The tests build
 * adapters through a helper that pins the clock, so expiry is judged at a fixed instant.
 */
package io.camunda.security.spring.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.AuthenticationException;

/** Job 10: issue, validate, and the tokens that validation refuses. */
class HmacJwtCookieTokenAdapterTest {

  private static final byte[] SECRET =
      "a secret of at least thirty-two bytes".getBytes(StandardCharsets.UTF_8);
  private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");

  private static JwtCookieTokenPort tokens(final byte[] secret, final Instant now) {
    return new HmacJwtCookieTokenAdapter(secret, Duration.ofMinutes(5), Clock.fixed(now, ZoneOffset.UTC));
  }

  @Test
  void validateGivesBackTheIssuedSubject() {
    // Uses the constructor without a clock, so issuing and validating here run on real time.
    final JwtCookieTokenPort port = new HmacJwtCookieTokenAdapter(SECRET, Duration.ofMinutes(5));
    assertEquals("alice", port.validate(port.issue("alice")).get("sub"));
  }

  @Test
  void forgedExpiredAndMalformedTokensAreRefused() {
    final JwtCookieTokenPort port = tokens(SECRET, NOW);
    final String forged =
        tokens("another secret, also thirty-two bytes".getBytes(StandardCharsets.UTF_8), NOW)
            .issue("alice");
    // Issued five minutes before NOW with a five-minute lifetime, so it expires exactly at NOW,
    // and the test expects that boundary to be refused.
    final String expired = tokens(SECRET, NOW.minus(Duration.ofMinutes(5))).issue("alice");
    for (final String token : new String[] {forged, expired, "not-a-jwt"}) {
      final AuthenticationException e =
          assertThrows(AuthenticationException.class, () -> port.validate(token));
      // A refusal message must not echo the token, and the message itself is shown if it does.
      assertFalse(e.getMessage().contains(token), e.getMessage());
    }
  }
}
