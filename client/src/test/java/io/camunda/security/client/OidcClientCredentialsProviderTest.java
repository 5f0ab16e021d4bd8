/*
 * Exercises the OIDC client-credentials provider against an HttpServer on a free loopback port.
 * Its one handler records each decoded request body and replies with the current status and body
 * fields. Tests change those fields before or between calls to script the endpoint. They read the
 * Authorization header through applyCredentials and count recorded requests to tell a cache hit
 * from a new fetch. The refresh test passes a MutableClock, so time moves only when the test
 * advances it.
 */
package io.camunda.security.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.camunda.security.client.OutboundCredentialsProvider.StatusCode;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 4 against a token endpoint on loopback that answers like a real one. */
class OidcClientCredentialsProviderTest {

  private HttpServer server;
  // request bodies as received, decoded
  private final List<String> requests = new ArrayList<>();
  // status and body of the next answers; "{n}" becomes the request number
  private volatile int status = 200;
  /**
   * Volatile because the handler reads status and body on the server's thread while test methods
   * write them on their own thread.
   */
  private volatile String body =
      "{\"access_token\":\"token-{n}\",\"token_type\":\"Bearer\",\"expires_in\":60}";

  @BeforeEach
  void startEndpoint() throws IOException {
    // Port 0 lets the system choose a free port, which config() then reads back through
    // getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(
        "/oauth2/token",
        exchange -> {
          final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          final byte[] answer;
          // The lock covers add and size together, so each request gets its own number: the first
          // answer carries token-1, the second token-2. It also guards the list that the tests
          // read afterwards.
          synchronized (requests) {
            // Decoding lets assertions match plain text such as "scope=read write", whichever way
            // the provider encodes the space.
            requests.add(URLDecoder.decode(request, StandardCharsets.UTF_8));
            answer = body.replace("{n}", String.valueOf(requests.size())).getBytes(StandardCharsets.UTF_8);
          }
          exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
          // The length is the byte count of the UTF-8 answer, so Content-Length matches what is
          // written.
          exchange.sendResponseHeaders(status, answer.length);
          exchange.getResponseBody().write(answer);
          exchange.close();
        });
    server.start();
  }

  @AfterEach
  void stopEndpoint() {
    server.stop(0);
  }

  /**
   * Adds audience, two scopes and a resource; callers may change settings before build(). The
   * other test file shows that build() accepts http only for a loopback host, which is why this
   * URI passes.
   */
  private OidcClientCredentialsConfiguration.Builder config() {
    return OidcClientCredentialsConfiguration.builder(
            URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/oauth2/token"),
            "client",
            "secret")
        .audience("api")
        .scopes(List.of("read", "write"))
        .resource("https://api.example");
  }

  /**
   * Returns the value of the last header applied, or null if none was applied, and fails the test
   * if any header other than Authorization is set.
   */
  private static String header(final OutboundCredentialsProvider provider) throws IOException {
    final AtomicReference<String> header = new AtomicReference<>();
    provider.applyCredentials(
        (name, value) -> {
          assertEquals("Authorization", name);
          header.set(value);
        });
    return header.get();
  }

  @Test
  void fetchesBearerTokenWithFormParametersAndCachesIt() throws IOException {
    try (var provider = OutboundCredentialsProviders.oidc(config().build())) {
      assertEquals("Bearer token-1", header(provider));
      assertEquals("Bearer token-1", header(provider));
    }
    // One request for two headers shows that the second header came from the cache.
    assertEquals(1, requests.size());
    final String form = requests.get(0);
    for (final String parameter :
        List.of("client_id=client", "client_secret=secret", "grant_type=client_credentials",
            "scope=read write", "audience=api", "resource=https://api.example")) {
      assertTrue(form.contains(parameter), form);
    }
  }

  @Test
  void refreshesAfterRefreshPointAndKeepsOldTokenWhileRefreshFailsInsideLifetime()
      throws IOException {
    final MutableClock clock = new MutableClock();
    try (var provider = new OidcClientCredentialsProvider(config().build(), clock)) {
      assertEquals("Bearer token-1", header(provider));
      // expires_in 60 puts the refresh point at 30 s
      clock.advance(Duration.ofSeconds(29));
      assertEquals("Bearer token-1", header(provider));
      // At 31 s the second token is fetched, so its refresh point is 61 s and its expiry 91 s.
      clock.advance(Duration.ofSeconds(2));
      assertEquals("Bearer token-2", header(provider));

      // From here every fetch fails. At 71 s the clock is past the refresh point but inside the
      // lifetime, so the failed refresh keeps token-2. At 101 s it is past the 91 s expiry, so the
      // failure surfaces as TokenRequestException.
      status = 500;
      body = "{\"error\":\"server_error\"}";
      clock.advance(Duration.ofSeconds(40));
      assertEquals("Bearer token-2", header(provider));
      clock.advance(Duration.ofSeconds(30));
      assertThrows(TokenRequestException.class, () -> header(provider));
    }
  }

  @Test
  void doesNotCacheTokenWithoutExpiresIn() throws IOException {
    // Without expires_in nothing is cached, so each call fetches and the counter moves on to
    // token-2.
    body = "{\"access_token\":\"token-{n}\",\"token_type\":\"Bearer\"}";
    try (var provider = OutboundCredentialsProviders.oidc(config().build())) {
      assertEquals("Bearer token-1", header(provider));
      assertEquals("Bearer token-2", header(provider));
    }
  }

  @Test
  void errorAnswerGivesStatusAndOAuthErrorAndIsLoggedOnceThenEveryHundredthTime() {
    status = 401;
    body = "{\"error\":\"invalid_client\",\"error_description\":\"bad secret\"}";
    final PrintStream err = System.err;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    try (var provider = OutboundCredentialsProviders.oidc(config().build())) {
      // Redirected only after the provider is built, so just the output of the failing calls is
      // captured; finally restores the real stream even when an assertion fails.
      System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
      // Runs WARN_EVERY + 1 times. With two warnings expected, the first failure and the
      // (WARN_EVERY + 1)th are logged and none in between.
      for (int i = 0; i <= OidcClientCredentialsProvider.WARN_EVERY; i++) {
        final TokenRequestException e =
            assertThrows(TokenRequestException.class, () -> header(provider));
        assertEquals(401, e.getStatus());
        assertEquals("invalid_client", e.getError());
        assertEquals("bad secret", e.getErrorDescription());
      }
    } finally {
      System.setErr(err);
    }
    // With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
    // exactly the number of "] WARN " markers.
    assertEquals(2, log.toString(StandardCharsets.UTF_8).split("] WARN ", -1).length - 1);
  }

  @Test
  void oversizedAnswerAndNoAnswerAreTokenRequestExceptions() throws IOException {
    // The token alone fills MAX_RESPONSE_BYTES, so the JSON around it pushes the body past the
    // limit while the status stays 200.
    body = "{\"access_token\":\"" + "x".repeat(TokenRequestWorker.MAX_RESPONSE_BYTES) + "\"}";
    try (var provider = OutboundCredentialsProviders.oidc(config().build())) {
      final TokenRequestException e =
          assertThrows(TokenRequestException.class, () -> header(provider));
      assertEquals(200, e.getStatus());
      assertTrue(e.getMessage().contains("larger than 64 KiB"), e.getMessage());
    }

    // an endpoint that accepts the connection but never answers
    server.removeContext("/oauth2/token");
    // This handler never responds or closes the exchange; the 300 ms request timeout ends the
    // wait, and -1 shows that no response arrived.
    server.createContext("/oauth2/token", exchange -> {});
    try (var silent =
        OutboundCredentialsProviders.oidc(
            config().requestTimeout(Duration.ofMillis(300)).build())) {
      assertEquals(-1, assertThrows(TokenRequestException.class, () -> header(silent)).getStatus());
    }

    // no endpoint at all: the connection is refused
    server.stop(0);
    try (var refused = OutboundCredentialsProviders.oidc(config().build())) {
      assertEquals(-1, assertThrows(TokenRequestException.class, () -> header(refused)).getStatus());
    }
  }

  @Test
  void retryOnlyAfter401WithNewToken() throws IOException {
    try (var provider = OutboundCredentialsProviders.oidc(config().build())) {
      assertEquals("Bearer token-1", header(provider));
      // 403 does not ask for a retry. 401 does, and it also drops the cached token, so the next
      // header causes a second request.
      assertFalse(provider.shouldRetryRequest(StatusCode.ofHttp(403)));
      assertTrue(provider.shouldRetryRequest(StatusCode.ofHttp(401)));
      // the rejected token is dropped for the new one
      assertEquals("Bearer token-2", header(provider));
    }
    assertEquals(2, requests.size());
  }

  @Test
  void closedProviderServesNothing() throws IOException {
    final var provider = OutboundCredentialsProviders.oidc(config().build());
    header(provider);
    // After close, applyCredentials fails with IOException and shouldRetryRequest answers false
    // even for 401. No further request reaches the endpoint, so the count stays at one.
    provider.close();
    assertThrows(IOException.class, () -> header(provider));
    assertFalse(provider.shouldRetryRequest(StatusCode.ofHttp(401)));
    assertEquals(1, requests.size());
  }

  /**
   * Its instant changes only through advance. The zone is fixed to UTC and withZone returns the
   * same clock, so the provider sees a single timeline. It is not synchronized; only the test
   * thread moves it.
   */
  private static final class MutableClock extends Clock {
    private Instant now = Instant.parse("2026-01-01T00:00:00Z");

    void advance(final Duration duration) {
      now = now.plus(duration);
    }

    @Override
    public Instant instant() {
      return now;
    }

    @Override
    public ZoneOffset getZone() {
      return ZoneOffset.UTC;
    }

    @Override
    public Clock withZone(final java.time.ZoneId zone) {
      return this;
    }
  }
}
