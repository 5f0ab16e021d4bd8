package io.camunda.security.client;

/** Configuration for HTTP Basic authentication. */
public final class BasicAuthConfiguration {

  private final String username;
  private final String password;

  /**
   * Both values must hold text. The username must not contain a colon, because the header joins
   * username and password with one.
   */
  public BasicAuthConfiguration(final String username, final String password) {
    // requireText runs first, so requireNoColon never sees null
    ConfigurationChecks.requireText(username, "username");
    ConfigurationChecks.requireNoColon(username, "username");
    ConfigurationChecks.requireText(password, "password");
    this.username = username;
    this.password = password;
  }

  public String username() {
    return username;
  }

  public String password() {
    return password;
  }
}
