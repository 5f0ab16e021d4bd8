package io.camunda.security.client;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Checks for the immutable provider configuration.
 *
 * <p>All checks happen once in the builder, so that mistakes fail immediately and not in the
 * middle of a request. This also applies to the HTTPS requirement: a token endpoint without
 * encrypted transport would expose the credentials.
 */
final class ConfigurationChecks {

  // Timeouts are limited to Integer.MAX_VALUE milliseconds.
  static final Duration MAX_TIMEOUT = Duration.ofMillis(Integer.MAX_VALUE);

  /**
   * Compared without regard to case against URI.getHost(), which keeps the brackets around an IPv6
   * literal. Other spellings of the IPv6 loopback, and names that only resolve to loopback, are
   * not accepted.
   */
  private static final List<String> LOOPBACK_HOSTS =
      Collections.unmodifiableList(Arrays.asList("localhost", "127.0.0.1", "[::1]"));

  private ConfigurationChecks() {}

  /**
   * Rejects null, the empty string and whitespace-only values alike.
   */
  static void requireText(final String value, final String name) {
    if (isBlank(value)) {
      throw new IllegalArgumentException(name + " must not be blank");
    }
  }

  // a value is blank when every code point matches Character.isWhitespace
  static boolean isBlank(final String value) {
    // The empty string is blank because allMatch on no code points is true. Character.isWhitespace
    // excludes non-breaking spaces, so a value of only U+00A0 counts as text.
    return value == null || value.codePoints().allMatch(Character::isWhitespace);
  }

  static String nullIfBlank(final String value) {
    return isBlank(value) ? null : value;
  }

  // a colon would split a `username:password` pair at the wrong place
  static void requireNoColon(final String value, final String name) {
    // The value must not be null, otherwise contains throws NullPointerException.
    if (value.contains(":")) {
      throw new IllegalArgumentException(name + " must not contain ':'");
    }
  }

  static void requireTokenUri(final URI uri, final String name) {
    // A relative URI has a null scheme and fails here. The scheme check ignores case.
    if (uri == null || !isHttpScheme(uri.getScheme())) {
      throw new IllegalArgumentException(name + " must be an absolute http or https URI");
    }
    // java.net.URI leaves the host null when it cannot parse the authority as a server address.
    if (uri.getHost() == null) {
      throw new IllegalArgumentException(name + " has no host that java.net.URI can read");
    }
    // credentials in the URI would be sent and could end up in logs
    if (uri.getRawUserInfo() != null) {
      throw new IllegalArgumentException(name + " must not contain user-info");
    }
    if ("http".equalsIgnoreCase(uri.getScheme()) && !isLoopbackHost(uri.getHost())) {
      throw new IllegalArgumentException(
          name + " must use https. Http is allowed only for localhost, 127.0.0.1 and [::1]");
    }
  }

  private static boolean isHttpScheme(final String scheme) {
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  // only literal loopback hosts
  private static boolean isLoopbackHost(final String host) {
    return LOOPBACK_HOSTS.stream().anyMatch(host::equalsIgnoreCase);
  }

  /**
   * null gives an empty list. A null element counts as blank and is rejected. Order and duplicates
   * are kept, and the copy shields the result from later changes to the caller's list.
   */
  static List<String> copyNonBlank(final List<String> values, final String name) {
    if (values == null) {
      return Collections.emptyList();
    }
    for (final String value : values) {
      if (isBlank(value)) {
        throw new IllegalArgumentException(name + " must not contain blank values");
      }
    }
    return Collections.unmodifiableList(new ArrayList<>(values));
  }

  /**
   * null means unset and returns the default unchecked. A given value must lie in (0,
   * MAX_TIMEOUT]. Integer.MAX_VALUE milliseconds is about 24.8 days, and one nanosecond more is
   * rejected.
   */
  static Duration positiveOrDefault(
      final Duration value, final Duration defaultValue, final String name) {
    if (value == null) {
      return defaultValue;
    }
    if (value.isZero() || value.isNegative()) {
      throw new IllegalArgumentException(name + " must be positive");
    }
    if (value.compareTo(MAX_TIMEOUT) > 0) {
      throw new IllegalArgumentException(
          name + " must not be longer than " + Integer.MAX_VALUE + " milliseconds");
    }
    return value;
  }
}
