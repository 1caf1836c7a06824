/*
 * Lombok holder of an OAuth2 client's credentials, endpoints, user name attribute and scope.
 * equals and hashCode compare only these fields, not SsoParameter's, because callSuper is false.
 */
package com.veldevel.ocp.security.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * What an OAuth2 client registration needs from the identity provider.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class Oauth2SsoParameter extends SsoParameter {

    private String clientId;

    private String clientSecret;

    private String authorizationUri;

    private String tokenUri;

    private String userInfoUri;

    private String userNameAttribute;

    private String scope;
}
