/*
 * Declares one yes-or-no access query for a single resource.
 */
package io.camunda.security.core.port.in;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.authz.PermissionType;
import io.camunda.security.api.model.authz.ResourceType;

public interface ResourcePermissionPort {
  /**
   * Asks whether the authentication holds the given permission on the resource named by its type
   * and id.
   */
  boolean hasPermission(
      CamundaAuthentication authentication,
      ResourceType resourceType,
      String resourceId,
      PermissionType permission);
}
