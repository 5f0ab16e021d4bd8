package io.camunda.security.api.model;

/**
 * Who asks for an authorization. The username is the key under which a repository adapter finds
 * that user's grants.
 */
public record CamundaAuthentication(String username) {}
