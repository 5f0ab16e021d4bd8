package io.camunda.security.spring.spi;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * Issues and validates JWT cookie tokens signed with one HMAC key (HS256). The same key signs and
 * verifies, so only this process, or one that shares the secret, can issue a token it accepts.
 */
public final class HmacJwtCookieTokenAdapter implements JwtCookieTokenPort {

  private final JWSSigner signer;
  private final JWSVerifier verifier;
  private final Duration lifetime;
  private final Clock clock;

  /** HS256 needs a secret of at least 32 bytes; a shorter one fails here, not at the first issue. */
  public HmacJwtCookieTokenAdapter(final byte[] secret, final Duration lifetime) {
    this(secret, lifetime, Clock.systemUTC());
  }

  // the given clock decides issue and expiry times, so that tests can move past the expiry
  HmacJwtCookieTokenAdapter(final byte[] secret, final Duration lifetime, final Clock clock) {
    try {
      signer = new MACSigner(secret);
      verifier = new MACVerifier(secret);
    } catch (final JOSEException e) {
      throw new IllegalArgumentException("The secret is not a usable HS256 key", e);
    }
    this.lifetime = lifetime;
    this.clock = clock;
  }

  @Override
  public String issue(final String subject) {
    final Instant now = clock.instant();
    final JWTClaimsSet claims =
        new JWTClaimsSet.Builder()
            .subject(subject)
            .issueTime(Date.from(now))
            .expirationTime(Date.from(now.plus(lifetime)))
            .build();
    final SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
    try {
      jwt.sign(signer);
    } catch (final JOSEException e) {
      // the key was checked in the constructor, so signing can only fail on a broken setup
      throw new IllegalStateException("Cannot sign the JWT cookie token", e);
    }
    return jwt.serialize();
  }

  // The messages name the reason only: the token and the parser's details, which may quote it,
  // stay out of them.
  @Override
  public Map<String, Object> validate(final String token) {
    final SignedJWT jwt;
    final JWTClaimsSet claims;
    try {
      jwt = SignedJWT.parse(token);
      claims = jwt.getJWTClaimsSet();
    } catch (final ParseException e) {
      throw new BadCredentialsException("The JWT cookie token is not a signed JWT");
    }
    if (!verifies(jwt)) {
      throw new BadCredentialsException("The JWT cookie token has an invalid signature");
    }
    final Date expiresAt = claims.getExpirationTime();
    // At exp itself the token is no longer valid.
    if (expiresAt == null || !clock.instant().isBefore(expiresAt.toInstant())) {
      throw new BadCredentialsException("The JWT cookie token has expired");
    }
    return claims.getClaims();
  }

  private boolean verifies(final SignedJWT jwt) {
    try {
      return jwt.verify(verifier);
    } catch (final JOSEException e) {
      // e.g. an algorithm that is not HMAC: treated like a wrong signature
      return false;
    }
  }
}
