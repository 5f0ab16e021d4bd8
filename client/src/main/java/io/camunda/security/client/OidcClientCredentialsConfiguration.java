/*
 * Holds a checked, immutable set of settings for a client-credentials token request. The Builder
 * collects the token URI, client id and secret, plus an optional audience, scopes, resource and
 * three timeouts. build() hands the builder to the private constructor, whose checks throw
 * IllegalArgumentException for bad values, so mistakes surface at build time. A blank optional
 * string becomes null, a null scope list becomes empty, and a null timeout takes its default.
 * equals and hashCode cover every field, including the secret, while toString masks the secret and
 * prints the redacted URI.
 */
package io.camunda.security.client;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

/** Configuration for an OIDC client-credentials token provider. */
public final class OidcClientCredentialsConfiguration {

  // Default connection and read timeouts of the token request.
  static final Duration DEFAULT_CONNECT_READ_TIMEOUT = Duration.ofSeconds(10);

  // Default upper limit for the whole token request.
  static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(30);

  private final URI tokenUri;
  private final String clientId;
  private final String clientSecret;
  private final String audience;
  private final List<String> scopes;
  private final String resource;
  private final Duration connectTimeout;
  private final Duration readTimeout;
  private final Duration requestTimeout;

  private OidcClientCredentialsConfiguration(final Builder builder) {
    // The URI check runs first. It rejects null, schemes other than http and https, hosts
    // java.net.URI cannot read, user-info, and plain http to a host other than a literal loopback
    // address.
    ConfigurationChecks.requireTokenUri(builder.tokenUri, "tokenUri");
    ConfigurationChecks.requireText(builder.clientId, "clientId");
    ConfigurationChecks.requireText(builder.clientSecret, "clientSecret");
    tokenUri = builder.tokenUri;
    clientId = builder.clientId;
    clientSecret = builder.clientSecret;
    // A blank audience is stored as null, so blank and absent values look the same to accessors
    // and equals.
    audience = ConfigurationChecks.nullIfBlank(builder.audience);
    // A null list gives an empty list, and any blank entry throws. Otherwise an unmodifiable copy
    // is kept, so later changes to the caller's list have no effect here.
    scopes = ConfigurationChecks.copyNonBlank(builder.scopes, "scopes");
    resource = ConfigurationChecks.nullIfBlank(builder.resource);
    // Null falls back to 10 seconds. Zero, negative values and anything over Integer.MAX_VALUE
    // milliseconds throw, so a set value of 500 ms is kept as given.
    connectTimeout =
        ConfigurationChecks.positiveOrDefault(
            builder.connectTimeout, DEFAULT_CONNECT_READ_TIMEOUT, "connectTimeout");
    readTimeout =
        ConfigurationChecks.positiveOrDefault(
            builder.readTimeout, DEFAULT_CONNECT_READ_TIMEOUT, "readTimeout");
    // The provider starts one deadline from this value that covers both the wait for its lock and
    // the token request.
    requestTimeout =
        ConfigurationChecks.positiveOrDefault(
            builder.requestTimeout, DEFAULT_REQUEST_TIMEOUT, "requestTimeout");
  }

  /**
   * Null or blank required values are not rejected here; they fail only when build() runs the
   * constructor.
   */
  public static Builder builder(
      final URI tokenUri, final String clientId, final String clientSecret) {
    return new Builder(tokenUri, clientId, clientSecret);
  }

  public URI tokenUri() {
    return tokenUri;
  }

  public String clientId() {
    return clientId;
  }

  public String clientSecret() {
    return clientSecret;
  }

  public String audience() {
    return audience;
  }

  public List<String> scopes() {
    return scopes;
  }

  public String resource() {
    return resource;
  }

  public Duration connectTimeout() {
    return connectTimeout;
  }

  public Duration readTimeout() {
    return readTimeout;
  }

  public Duration requestTimeout() {
    return requestTimeout;
  }

  /** The token endpoint without user-info, query and fragment, for use in messages. */
  String redactedTokenUri() {
    // getPort() returns -1 when the URI names no port, so the port part is then empty; an explicit
    // port 8443 gives ":8443".
    final String port = tokenUri.getPort() != -1 ? ":" + tokenUri.getPort() : "";
    // getPath() would decode an encoded %2F in the path to a real slash, which would then no longer
    // match the configured URI.
    final String path = tokenUri.getRawPath();
    // Only scheme, host, port and raw path are joined, so query, fragment and user-info never
    // appear. The host is non-null because the constructor already checked it.
    return tokenUri.getScheme() + "://" + tokenUri.getHost() + port + path;
  }

  // toString() hides the client secret, so equality compares the fields themselves. Two
  // configurations that differ only in the client secret are not equal.
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OidcClientCredentialsConfiguration)) {
      return false;
    }
    final OidcClientCredentialsConfiguration other = (OidcClientCredentialsConfiguration) o;
    // The required fields and timeouts are never null after construction, so they are compared
    // directly. Audience and resource may be null, hence Objects.equals.
    return tokenUri.equals(other.tokenUri)
        && clientId.equals(other.clientId)
        && clientSecret.equals(other.clientSecret)
        && Objects.equals(audience, other.audience)
        && scopes.equals(other.scopes)
        && Objects.equals(resource, other.resource)
        && connectTimeout.equals(other.connectTimeout)
        && readTimeout.equals(other.readTimeout)
        && requestTimeout.equals(other.requestTimeout);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        tokenUri,
        clientId,
        clientSecret,
        audience,
        scopes,
        resource,
        connectTimeout,
        readTimeout,
        requestTimeout);
  }

  @Override
  public String toString() {
    return "OidcClientCredentialsConfiguration["
        + "tokenUri="
        + redactedTokenUri()
        + ", clientId="
        + clientId
        + ", clientSecret=***"
        + ", audience="
        + audience
        + ", scopes="
        + scopes
        + ", resource="
        + resource
        + ", connectTimeout="
        + connectTimeout
        + ", readTimeout="
        + readTimeout
        + ", requestTimeout="
        + requestTimeout
        + "]";
  }

  /**
   * The setters store values unchecked and return the same builder, so calls can be chained in any
   * order.
   */
  public static final class Builder {

    private final URI tokenUri;
    private final String clientId;
    private final String clientSecret;
    private String audience;
    private List<String> scopes;
    private String resource;
    private Duration connectTimeout;
    private Duration readTimeout;
    private Duration requestTimeout;

    private Builder(final URI tokenUri, final String clientId, final String clientSecret) {
      this.tokenUri = tokenUri;
      this.clientId = clientId;
      this.clientSecret = clientSecret;
    }

    public Builder audience(final String audience) {
      this.audience = audience;
      return this;
    }

    public Builder scopes(final List<String> scopes) {
      this.scopes = scopes;
      return this;
    }

    public Builder resource(final String resource) {
      this.resource = resource;
      return this;
    }

    public Builder connectTimeout(final Duration connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Builder readTimeout(final Duration readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public Builder requestTimeout(final Duration requestTimeout) {
      this.requestTimeout = requestTimeout;
      return this;
    }

    /**
     * Each call creates a new configuration and runs every check again on the builder's current
     * values.
     */
    public OidcClientCredentialsConfiguration build() {
      return new OidcClientCredentialsConfiguration(this);
    }
  }
}
