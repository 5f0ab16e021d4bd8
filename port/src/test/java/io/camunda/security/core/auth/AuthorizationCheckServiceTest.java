/*
 * Tests the authorization service against a repository lambda that holds one grant, read and
 * update on process "order". The lambda returns it only for the matching username and resource
 * type, as an adapter would filter. The checks cover the right side for a grant, the exact
 * rejection text, and a denial for a mismatch of id, permission, type or user.
 */
package io.camunda.security.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.camunda.security.api.model.CamundaAuthentication;
import io.camunda.security.api.model.Either;
import io.camunda.security.api.model.authz.Authorization;
import io.camunda.security.api.model.authz.AuthorizationRejection;
import io.camunda.security.api.model.authz.PermissionType;
import io.camunda.security.api.model.authz.ResourceType;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9, with the repository given as the caller would: a lambda over its grants. */
class AuthorizationCheckServiceTest {

  private static final CamundaAuthentication ALICE = new CamundaAuthentication("alice");

  // alice may read and update process "order"; nobody else holds anything
  private final AuthorizationCheckService service =
      new AuthorizationCheckService(
          (authentication, resourceType) ->
              Set.of(
                      new Authorization(
                          ResourceType.PROCESS_DEFINITION,
                          "order",
                          Set.of(PermissionType.READ, PermissionType.UPDATE)))
                  .stream()
                  .filter(grant -> authentication.username().equals("alice"))
                  .filter(grant -> grant.resourceType() == resourceType)
                  .collect(Collectors.toSet()));

  /**
   * A caller's own resource type. Process::key supplies the id, so the service only ever sees that
   * string.
   */
  private record Process(String key) {}

  @Test
  void checkGivesRightWhenGrantedAndRejectionWhenDenied() {
    final Either<AuthorizationRejection, Void> granted =
        service.check(ALICE, new RequiredAuthorization<>(
            ResourceType.PROCESS_DEFINITION, PermissionType.READ, new Process("order"), Process::key));
    assertTrue(granted.isRight());

    final Either<AuthorizationRejection, Void> denied =
        service.check(ALICE, new RequiredAuthorization<>(
            ResourceType.PROCESS_DEFINITION, PermissionType.DELETE, new Process("order"), Process::key));
    assertTrue(denied.isLeft());
    // The message names permission, resource type and id in that order, each in single quotes.
    assertEquals(
        "Insufficient permissions to perform operation 'DELETE' on resource type"
            + " 'PROCESS_DEFINITION' with id 'order'",
        denied.getLeft().message());
  }

  @Test
  void hasPermissionOnOneResource() {
    assertTrue(service.hasPermission(ALICE, ResourceType.PROCESS_DEFINITION, "order", PermissionType.UPDATE));
  }

  @Test
  void grantForAnotherIdPermissionTypeOrUserIsDenied() {
    // Each call differs from the grant in one respect: id, then permission, then resource type,
    // then user. For the type and user cases the repository filter returns an empty set, so
    // nothing can match.
    assertFalse(service.hasPermission(ALICE, ResourceType.PROCESS_DEFINITION, "invoice", PermissionType.READ));
    assertFalse(service.hasPermission(ALICE, ResourceType.PROCESS_DEFINITION, "order", PermissionType.CREATE));
    assertFalse(service.hasPermission(ALICE, ResourceType.DECISION_DEFINITION, "order", PermissionType.READ));
    assertFalse(
        service.hasPermission(
            new CamundaAuthentication("bob"), ResourceType.PROCESS_DEFINITION, "order", PermissionType.READ));
  }
}
