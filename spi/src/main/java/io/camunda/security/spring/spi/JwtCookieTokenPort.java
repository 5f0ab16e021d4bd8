package io.camunda.security.spring.spi;

import java.util.Map;

import org.springframework.security.core.AuthenticationException;

/** Issues and validates JWT cookie tokens. */
public interface JwtCookieTokenPort {

  /** Issue a token for the given subject. */
  String issue(String subject);

  /** Validate and return the claims; throws AuthenticationException on failure. */
  Map<String, Object> validate(String token) throws AuthenticationException;
}
