package io.camunda.security.core.port.in;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.Either;
import io.camunda.security.api.model.authz.AuthorizationRejection;
import io.camunda.security.core.auth.RequiredAuthorization;

/**
 * Inbound port for authorization checks. A denial comes back as the left side of the returned
 * Either, not as a thrown error, so callers must inspect the result to enforce it.
 */
public interface AuthorizationCheckPort {

  /**
   * Performs an authorization check based on the provided authentication and required
   * authorization.
   *
   * @param authentication The {@link CamundaAuthentication} object representing the user or system
   *     performing the authorization check.
   * @param requiredAuthorization The {@link RequiredAuthorization} specifying the resource and
   *     action to be authorized.
   * @param <T> The type of the resource being authorized.
   * @return An {@link Either} object containing either an {@link AuthorizationRejection} if the
   *     authorization fails or a {@link Void} if the authorization succeeds.
   */
  <T> Either<AuthorizationRejection, Void> check(
      CamundaAuthentication authentication, RequiredAuthorization<T> requiredAuthorization);
}
