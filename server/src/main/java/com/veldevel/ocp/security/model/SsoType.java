package com.veldevel.ocp.security.model;

/**
 * Stored by name in iam_sso_integration.type and used as the JSON type id of the config's
 * ssoParameter.
 */
public enum SsoType {
    OAuth2, OIDC, SAML2
}
