package io.camunda.security.api.model.authz;

/** Why an authorization check was denied. */
public record AuthorizationRejection(String message) {}
