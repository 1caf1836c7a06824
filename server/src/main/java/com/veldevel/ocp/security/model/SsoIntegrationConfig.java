/*
 * Lombok model of one SSO integration. @SuperBuilder gives it a builder that subclasses can
 * extend, and the polymorphic ssoParameter is resolved on JSON reads.
 */
package com.veldevel.ocp.security.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SsoIntegrationConfig {

    private Long id;

    private String name;

    private String creator;

    private SsoType type;

    /**
     * The sibling "type" property picks the subtype when JSON is read.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "type")
    @JsonSubTypes({
            // Names must match the type value exactly. For example, "SAML2" reads as
            // Saml2SsoParameter, and an unlisted name fails to resolve a subtype.
            @JsonSubTypes.Type(value = Oauth2SsoParameter.class, name = "OAuth2"),
            @JsonSubTypes.Type(value = OidcSsoParameter.class, name = "OIDC"),
            @JsonSubTypes.Type(value = Saml2SsoParameter.class, name = "SAML2")})
    private SsoParameter ssoParameter;

    private List<String> defaultRoleNames;

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean localAuthEnabled;

    private Boolean enabled;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
