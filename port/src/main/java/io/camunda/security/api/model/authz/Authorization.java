package io.camunda.security.api.model.authz;

import java.util.Set;

/** One grant: the permissions held on one resource of one type. */
public record Authorization(
    ResourceType resourceType, String resourceId, Set<PermissionType> permissionTypes) {}
