package io.camunda.security.api.model.authz;

/** What a grant allows on a resource. */
public enum PermissionType {
  CREATE,
  READ,
  UPDATE,
  DELETE
}
