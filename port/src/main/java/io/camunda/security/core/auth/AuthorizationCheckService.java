package io.camunda.security.core.auth;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.Either;
import io.camunda.security.api.model.authz.AuthorizationRejection;
import io.camunda.security.api.model.authz.PermissionType;
import io.camunda.security.api.model.authz.ResourceType;
import io.camunda.security.core.port.in.AuthorizationCheckPort;
import io.camunda.security.core.port.in.ResourcePermissionPort;
import io.camunda.security.core.port.out.AuthorizationRepositoryPort;

/**
 * Answers both inbound ports from the grants that the caller's repository returns. The repository
 * filters by resource type only, so the resource id and the permission are matched here.
 */
public final class AuthorizationCheckService
    implements AuthorizationCheckPort, ResourcePermissionPort {

  private final AuthorizationRepositoryPort repository;

  public AuthorizationCheckService(final AuthorizationRepositoryPort repository) {
    this.repository = repository;
  }

  @Override
  public <T> Either<AuthorizationRejection, Void> check(
      final CamundaAuthentication authentication,
      final RequiredAuthorization<T> requiredAuthorization) {
    final ResourceType resourceType = requiredAuthorization.resourceType();
    final String resourceId = requiredAuthorization.resourceId();
    final PermissionType permission = requiredAuthorization.permissionType();
    if (hasPermission(authentication, resourceType, resourceId, permission)) {
      return Either.right(null);
    }
    // A denial is returned, not thrown, as the port promises.
    return Either.left(
        new AuthorizationRejection(
            "Insufficient permissions to perform operation '"
                + permission
                + "' on resource type '"
                + resourceType
                + "' with id '"
                + resourceId
                + "'"));
  }

  @Override
  public boolean hasPermission(
      final CamundaAuthentication authentication,
      final ResourceType resourceType,
      final String resourceId,
      final PermissionType permission) {
    // Only a grant for exactly this id counts.
    return repository.findAuthorizations(authentication, resourceType).stream()
        .anyMatch(
            grant ->
                grant.resourceId().equals(resourceId)
                    && grant.permissionTypes().contains(permission));
  }
}
