/*
 * Runs once through the library as a caller would. It fetches an OAuth client-credentials token
 * and checks that the cache serves it, then shows the error details for a refused secret. It
 * builds a Basic header and looks it up in a named set. It checks two permissions against a lambda
 * repository, and it issues, validates and tampers with an HMAC-signed JWT cookie token. Results
 * go to standard output; an IOException other than the caught token failure ends main.
 */
package example;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.authz.Authorization;
import io.camunda.security.api.model.authz.PermissionType;
import io.camunda.security.api.model.authz.ResourceType;
import io.camunda.security.client.BasicAuthConfiguration;
import io.camunda.security.client.OidcClientCredentialsConfiguration;
import io.camunda.security.client.OutboundCredentialsProvider;
import io.camunda.security.client.OutboundCredentialsProvider.StatusCode;
import io.camunda.security.client.OutboundCredentialsProviders;
import io.camunda.security.client.TokenRequestException;
import io.camunda.security.core.auth.AuthorizationCheckService;
import io.camunda.security.core.auth.RequiredAuthorization;
import io.camunda.security.spring.spi.HmacJwtCookieTokenAdapter;
import io.camunda.security.spring.spi.JwtCookieTokenPort;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.security.core.AuthenticationException;

/**
 * Uses each part of the library once, as a caller would. Arguments: token URI, client id and
 * client secret; the defaults are those of the token endpoint in stubs/token-server.
 */
public final class SecurityExample {

  private SecurityExample() {}

  public static void main(final String[] args) throws IOException {
    // Positional arguments replace the token URI, client id and secret; any missing one falls back
    // to its default.
    final URI tokenUri = URI.create(args.length > 0 ? args[0] : "http://localhost:9000/oauth2/token");
    final String clientId = args.length > 1 ? args[1] : "example-client";
    final String clientSecret = args.length > 2 ? args[2] : "example-secret";

    // client: OAuth 2.0 client credentials, then HTTP Basic
    try (var oidc =
        OutboundCredentialsProviders.oidc(
            OidcClientCredentialsConfiguration.builder(tokenUri, clientId, clientSecret)
                .scopes(List.of("read"))
                .audience("example-api")
                .build())) {
      // Only the first 30 characters are printed, so the full bearer token stays off the console.
      final String first = header(oidc);
      System.out.println("OIDC header: " + first.substring(0, 30) + "...");
      // True when the second call returns the cached token rather than a new one.
      System.out.println("served again from the cache: " + first.equals(header(oidc)));
      // The provider tests expect true after 401, where the cached token is dropped, and false
      // after 403.
      System.out.println("retry after 401: " + oidc.shouldRetryRequest(StatusCode.ofHttp(401)));
      System.out.println("retry after 403: " + oidc.shouldRetryRequest(StatusCode.ofHttp(403)));
    }
    try (var wrong =
        OutboundCredentialsProviders.oidc(
            OidcClientCredentialsConfiguration.builder(tokenUri, clientId, "wrong-secret").build())) {
      // If the endpoint rejects the secret, the failure arrives as TokenRequestException with the
      // HTTP status and OAuth error code. Any other IOException leaves main.
      header(wrong);
    } catch (final TokenRequestException e) {
      System.out.println("wrong secret: HTTP " + e.getStatus() + ", error " + e.getError());
    }
    // Not closed here: it joins the named set below, and that set's close covers it.
    final OutboundCredentialsProvider basic =
        OutboundCredentialsProviders.basic(new BasicAuthConfiguration("user", "password"));
    System.out.println("Basic header: " + header(basic));
    try (var clients = new OutboundCredentialsProviders(Map.of("billing", basic))) {
      System.out.println("client 'billing': " + header(clients.get("billing")));
      // An unknown name throws IllegalArgumentException, caught below, whose message lists the
      // known names; leaving the try also closes the set.
      clients.get("shipping");
    } catch (final IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
    }

    // port: the caller hands in the repository of grants, here a lambda over one grant
    final var authorizations =
        new AuthorizationCheckService(
            (authentication, resourceType) ->
                Set.of(new Authorization(ResourceType.PROCESS_DEFINITION, "order", Set.of(PermissionType.READ))));
    // The repository ignores both arguments and always returns one read grant on "order", so read
    // is granted and delete is denied with a rejection message.
    final var alice = new CamundaAuthentication("alice");
    // The identity function gives the id, because the resource passed in is already its id string.
    System.out.println("read order granted: " + authorizations.check(alice, new RequiredAuthorization<>(
        ResourceType.PROCESS_DEFINITION, PermissionType.READ, "order", id -> id)).isRight());
    System.out.println("delete order denied: " + authorizations.check(alice, new RequiredAuthorization<>(
        ResourceType.PROCESS_DEFINITION, PermissionType.DELETE, "order", id -> id)).getLeft().message());

    // spi: JWT cookie tokens
    final JwtCookieTokenPort cookies =
        new HmacJwtCookieTokenAdapter(
            "an example secret of at least 32 bytes".getBytes(StandardCharsets.UTF_8), Duration.ofMinutes(15));
    // The token is signed with the HMAC key and expires 15 minutes after issue.
    final String token = cookies.issue("alice");
    System.out.println("JWT cookie token: " + token.substring(0, 30) + "...");
    // validate returns the claim map, where "sub" holds the subject given to issue.
    System.out.println("validated subject: " + cookies.validate(token).get("sub"));
    try {
      // Using AA, or BB when the token already ends in AA, always changes the signature part, so
      // validation fails with a BadCredentialsException, which is an AuthenticationException.
      cookies.validate(token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA"));
    } catch (final AuthenticationException e) {
      System.out.println("tampered token refused: " + e.getMessage());
    }
  }

  /**
   * Unlike the test helper, this one ignores the header name; it returns the last value applied,
   * or null.
   */
  private static String header(final OutboundCredentialsProvider provider) throws IOException {
    final AtomicReference<String> header = new AtomicReference<>();
    provider.applyCredentials((name, value) -> header.set(value));
    return header.get();
  }
}
