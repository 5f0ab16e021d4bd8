package io.camunda.security.client;

import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protocol half of a token acquisition: building the form-encoded POST and turning responses
 * into tokens or {@link TokenRequestException}s. The {@link TokenRequestWorker} executes the
 * request.
 *
 * <p>Nimbus builds the form-encoded body with {@code client_secret_post} authentication and parses
 * the success and error responses. The JWT itself is not parsed: the lifetime is taken from
 * {@code expires_in}.
 */
final class TokenResponses {
  private static final Logger LOG = LoggerFactory.getLogger(TokenResponses.class);

  /** Error descriptions end up in logs and messages; longer ones are cut to this length. */
  private static final int MAX_DESCRIPTION_LENGTH = 200;

  private TokenResponses() {}

  /** Builds the POST from the configuration: the endpoint, every timeout and {@code accept}. */
  static HTTPRequest buildRequest(final OidcClientCredentialsConfiguration config) {
    final var builder =
        new TokenRequest.Builder(
            config.tokenUri(),
            new ClientSecretPost(
                new ClientID(config.clientId()), new Secret(config.clientSecret())),
            new ClientCredentialsGrant());

    // With no scopes, no scope parameter is sent.
    if (!config.scopes().isEmpty()) {
      // the scopes are sent whitespace-separated, as RFC 6749 demands
      builder.scope(new Scope(config.scopes().toArray(new String[0])));
    }

    // Blank or null values are left out, not sent as empty parameters.
    putIfPresent(builder, "audience", config.audience());
    putIfPresent(builder, "resource", config.resource());

    final var request = builder.build().toHTTPRequest();

    // Asks for JSON, which the Nimbus parsers read.
    request.setAccept("application/json");
    request.setConnectTimeout(toMillis(config.connectTimeout()));
    request.setReadTimeout(toMillis(config.readTimeout()));
    // redirects are not followed, so the client credentials go to the token endpoint only
    request.setFollowRedirects(false);

    return request;
  }

  private static void putIfPresent(
      final TokenRequest.Builder builder, final String name, final String value) {
    if (!ConfigurationChecks.isBlank(value)) {
      builder.customParameter(name, value);
    }
  }

  private static int toMillis(final Duration timeout) {
    // every sub-millisecond config must stay a positive connection timeout
    return (int) Math.max(1, (timeout.toNanos() + 999_999) / 1_000_000);
  }

  /** Turns the success response into a cached token; the lifetime is anchored in {@code sentAt}. */
  static CachedToken parseToken(
      final HTTPResponse response, final Instant sentAt, final String clientId)
      throws TokenRequestException {
    final AccessToken token;
    try {
      // Only the access token is used; a refresh token or ID token in the response is ignored.
      token = TokenResponse.parse(response).toSuccessResponse().getTokens().getAccessToken();
    } catch (final ParseException e) {
      // report a generic message; the parser's details and the response body stay out of it
      throw unusableResponse(response.getStatusCode(), clientId);
    }

    // only Bearer tokens are supported
    if (!AccessTokenType.BEARER.equals(token.getType())) {
      // The type value comes from the response, but the message never includes the token.
      throw new TokenRequestException(
          "Token response of client '"
              + clientId
              + "' is not usable: token_type "
              + token.getType().getValue()
              + " is not supported; only Bearer is",
          response.getStatusCode(),
          null,
          null,
          null);
    }

    return CachedToken.of(
        token.toAuthorizationHeader(), token.getValue(), sentAt, token.getLifetime(), clientId);
  }

  private static TokenRequestException unusableResponse(final int status, final String clientId) {
    return new TokenRequestException(
        "Token response of client '"
            + clientId
            + "' is not usable: the response cannot be parsed",
        status,
        null,
        null,
        null);
  }

  /** Turns an error response into a failure with the OAuth error code and description. */
  static TokenRequestException failure(final HTTPResponse response, final String clientId) {
    final int status = response.getStatusCode();
    String error = null;
    String description = null;
    try {
      // RuntimeException is caught too, so a malformed body still gives a failure with its status
      // and null error fields.
      final TokenErrorResponse parsed = TokenErrorResponse.parse(response);
      error = parsed.getErrorObject().getCode();
      description = truncate(parsed.getErrorObject().getDescription());
    } catch (final ParseException | RuntimeException e) {
      // e.g. an HTML error page; the body is not logged, because it can contain anything
      LOG.debug(
          "Cannot parse the error response of the token request of client '{}' (HTTP {})",
          clientId,
          status);
    }

    LOG.debug(
        "Token request for client '{}' failed with HTTP {} (error={})", clientId, status, error);

    return new TokenRequestException(
        String.format(
            "Token request for client '%s' failed with HTTP %d (error=%s, error_description=%s)",
            clientId, status, error, description),
        status,
        error,
        description,
        null);
  }

  private static String truncate(final String value) {
    if (value == null || value.length() <= MAX_DESCRIPTION_LENGTH) {
      return value;
    }
    // For example, a 250-character description keeps its first 200 characters.
    return value.substring(0, MAX_DESCRIPTION_LENGTH);
  }
}
