package io.camunda.security.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fixed set of named credential providers for a client that talks to several endpoints. The set
 * does not change after it has been built. The providers themselves still must be safe for
 * concurrent use.
 */
public final class OutboundCredentialsProviders implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(OutboundCredentialsProviders.class);

  private final Map<String, OutboundCredentialsProvider> providers;

  public OutboundCredentialsProviders(final Map<String, OutboundCredentialsProvider> providers) {
    // A null map, name or provider fails here at construction, not at the first lookup.
    Objects.requireNonNull(providers, "providers must not be null");
    providers.forEach(
        (name, provider) -> {
          Objects.requireNonNull(name, "client name must not be null");
          Objects.requireNonNull(provider, "provider must not be null");
        });
    // insertion order, close() runs in the same order
    this.providers = Collections.unmodifiableMap(new LinkedHashMap<>(providers));
  }

  /**
   * The provider of the named client. An unknown name is a programming error, there is no default
   * provider.
   */
  public OutboundCredentialsProvider get(final String name) {
    // The map holds no null keys, so get(null) is reported like any unknown name.
    final OutboundCredentialsProvider provider = providers.get(name);
    if (provider == null) {
      throw new IllegalArgumentException(
          "No outbound client named '" + name + "'; configured clients: " + providers.keySet());
    }
    return provider;
  }

  @Override
  public void close() {
    // each provider is closed separately, so a failing one does not leave the others open
    providers.forEach(OutboundCredentialsProviders::close);
  }

  private static void close(final String name, final OutboundCredentialsProvider provider) {
    try {
      provider.close();
    } catch (final Exception closeFailed) {
      // Best-effort. Errors are not caught.
      LOG.warn("Closing the outbound client '{}' failed", name, closeFailed);
    }
  }

  /**
   * Each call creates a new provider with its own cache, lock and worker. The caller owns it and
   * has to close it.
   */
  public static OutboundCredentialsProvider oidc(final OidcClientCredentialsConfiguration config) {
    return new OidcClientCredentialsProvider(config);
  }

  /**
   * The header is built once from the configuration values at this call.
   */
  public static OutboundCredentialsProvider basic(final BasicAuthConfiguration config) {
    return new BasicAuthCredentialsProvider(config);
  }
}
