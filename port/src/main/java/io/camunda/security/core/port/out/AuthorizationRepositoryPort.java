/*
 * Declares a lookup of the authorizations that belong to one authentication for one resource type.
 */
package io.camunda.security.core.port.out;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.authz.Authorization;
import io.camunda.security.api.model.authz.ResourceType;

import java.util.Set;

public interface AuthorizationRepositoryPort {
  /**
   * Results come back as a Set, so equal Authorization entries appear only once.
   */
  Set<Authorization> findAuthorizations(
      CamundaAuthentication authentication, ResourceType resourceType);
}
