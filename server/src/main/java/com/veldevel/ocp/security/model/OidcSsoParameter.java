/*
 * Like the OAuth2 parameters, but with a single issuerUri in place of the three endpoint URIs.
 * callSuper = false keeps SsoParameter's state out of equals and hashCode.
 */
package com.veldevel.ocp.security.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An OIDC client registration: the endpoints come from the issuer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class OidcSsoParameter extends SsoParameter {

    private String clientId;

    private String clientSecret;

    private String issuerUri;

    private String userNameAttribute;

    private String scope;
}
