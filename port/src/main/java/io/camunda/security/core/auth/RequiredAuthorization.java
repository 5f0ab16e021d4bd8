package io.camunda.security.core.auth;

import io.camunda.security.api.model.authz.PermissionType;
import io.camunda.security.api.model.authz.ResourceType;

import java.util.function.Function;

/**
 * What a check needs: one permission on one resource. The resource is kept as it is, with the
 * function that tells its id, so callers can pass their own resource objects.
 */
public final class RequiredAuthorization<T> {

  private final ResourceType resourceType;
  private final PermissionType permissionType;
  private final T resource;
  private final Function<T, String> resourceIdOf;

  public RequiredAuthorization(
      final ResourceType resourceType,
      final PermissionType permissionType,
      final T resource,
      final Function<T, String> resourceIdOf) {
    this.resourceType = resourceType;
    this.permissionType = permissionType;
    this.resource = resource;
    this.resourceIdOf = resourceIdOf;
  }

  public ResourceType resourceType() {
    return resourceType;
  }

  public PermissionType permissionType() {
    return permissionType;
  }

  public String resourceId() {
    return resourceIdOf.apply(resource);
  }
}
