/*
 * Checks the configuration rules for OIDC and Basic credentials and the header that the Basic
 * provider builds. It also tests the named set of providers: lookup by name, and closing every
 * member even when one fails. A stub provider appends its name to a shared list on close, so the
 * test can see the order of the calls.
 */
package io.camunda.security.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.camunda.security.client.OidcClientCredentialsConfiguration.Builder;
import io.camunda.security.client.OutboundCredentialsProvider.StatusCode;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

/** Jobs 5 to 7: the configuration rules, HTTP Basic and the named set of providers. */
class OutboundCredentialsProvidersTest {

  /**
   * Every configuration built here uses the same secret, so the toString check can look for its
   * absence.
   */
  private static Builder builder(final String tokenUri, final String clientId) {
    return OidcClientCredentialsConfiguration.builder(URI.create(tokenUri), clientId, "s3cret");
  }

  @Test
  void configurationRejectsWhatTheChecksRejectAndHidesTheSecret() {
    final String uri = "https://idp.example/token";
    // Suppliers move construction inside assertThrows, so an IllegalArgumentException from
    // builder() or a setter counts as well as one from build(). The cases in order are http to a
    // host that is not loopback, user info in the URI, a blank client id, a blank scope entry, a
    // zero connect timeout, a negative read timeout, and a request timeout one nanosecond over
    // MAX_TIMEOUT.
    final List<Supplier<Builder>> invalid =
        List.of(
            () -> builder("http://idp.example/token", "client"),
            () -> builder("https://user:pw@idp.example/token", "client"),
            () -> builder(uri, " "),
            () -> builder(uri, "client").scopes(Arrays.asList("read", " ")),
            () -> builder(uri, "client").connectTimeout(Duration.ZERO),
            () -> builder(uri, "client").readTimeout(Duration.ofSeconds(-1)),
            () -> builder(uri, "client").requestTimeout(ConfigurationChecks.MAX_TIMEOUT.plusNanos(1)));
    for (final Supplier<Builder> configuration : invalid) {
      assertThrows(IllegalArgumentException.class, () -> configuration.get().build());
    }
    // loopback may use http
    builder("http://[::1]:8080/token", "client").build();

    // The secret must appear masked as *** and never in clear.
    final String text = builder(uri, "client").build().toString();
    assertTrue(text.contains("clientSecret=***"), text);
    assertFalse(text.contains("s3cret"), text);
  }

  @Test
  void basicPutsEncodedCredentialsAndNeverAsksForRetry() throws Exception {
    // The colon in the password is accepted, because only the username is checked for one.
    final var provider = OutboundCredentialsProviders.basic(new BasicAuthConfiguration("user", "pa:ss"));
    final List<String> headers = new ArrayList<>();
    provider.applyCredentials((name, value) -> headers.add(name + ": " + value));
    // Exactly one header is applied: the user and password, encoded, after "Basic ".
    assertEquals(List.of("Authorization: Basic dXNlcjpwYTpzcw=="), headers);
    assertFalse(provider.shouldRetryRequest(StatusCode.ofHttp(401)));

    // Rejected in turn: a colon in the username, a null username, a blank password.
    assertThrows(IllegalArgumentException.class, () -> new BasicAuthConfiguration("us:er", "pw"));
    assertThrows(IllegalArgumentException.class, () -> new BasicAuthConfiguration(null, "pw"));
    assertThrows(IllegalArgumentException.class, () -> new BasicAuthConfiguration("user", " "));
  }

  @Test
  void namedProvidersAreLookedUpAndAllClosedWhenOneFails() {
    final List<String> closed = new ArrayList<>();
    // Insertion order makes "failing" close first. The test then shows that its exception neither
    // stops "other" from closing nor escapes close().
    final Map<String, OutboundCredentialsProvider> map = new LinkedHashMap<>();
    map.put("failing", new Closing("failing", closed, true));
    map.put("other", new Closing("other", closed, false));
    final var providers = new OutboundCredentialsProviders(map);

    assertSame(map.get("other"), providers.get("other"));
    final var unknown =
        assertThrows(IllegalArgumentException.class, () -> providers.get("missing"));
    // The error lists the known names in map order.
    assertTrue(unknown.getMessage().contains("[failing, other]"), unknown.getMessage());

    providers.close();
    assertEquals(List.of("failing", "other"), closed);
  }

  private static final class Closing implements OutboundCredentialsProvider {
    private final String name;
    private final List<String> closed;
    private final boolean fails;

    Closing(final String name, final List<String> closed, final boolean fails) {
      this.name = name;
      this.closed = closed;
      this.fails = fails;
    }

    @Override
    public void applyCredentials(final CredentialsApplier applier) {}

    @Override
    public boolean shouldRetryRequest(final StatusCode statusCode) {
      return false;
    }

    @Override
    public void close() {
      // The name is recorded before the exception, so the failing provider still appears in the
      // close order.
      closed.add(name);
      if (fails) {
        throw new IllegalStateException("close failed");
      }
    }
  }
}
