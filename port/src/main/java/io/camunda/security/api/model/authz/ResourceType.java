package io.camunda.security.api.model.authz;

/** The kinds of resource that grants are given for. */
public enum ResourceType {
  PROCESS_DEFINITION,
  DECISION_DEFINITION,
  USER
}
