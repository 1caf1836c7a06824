/*
 * A subclass of the SSO integration config that adds a test login id. The static build method
 * copies a saved-style config field by field into a new builder and attaches that id, so a config
 * that has not been saved can be staged for a test login.
 */
package com.veldevel.ocp.security.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = false)
public class TestSsoIntegrationConfig extends SsoIntegrationConfig {

    /**
     * Holds the random UUID that storeTestSsoConfig generates; the same value is sent to the
     * browser as the testLoginId cookie.
     */
    private String testLoginId;

    /**
     * The parent's fields are mapped here by hand, so a field added to SsoIntegrationConfig must
     * also be added to this chain or the test copy will lose it.
     */
    public static TestSsoIntegrationConfig build(String testLoginId, SsoIntegrationConfig c) {
        return TestSsoIntegrationConfig.builder()
                .testLoginId(testLoginId)
                .id(c.getId())
                .name(c.getName())
                .creator(c.getCreator())
                .type(c.getType())
                .ssoParameter(c.getSsoParameter())
                .defaultRoleNames(c.getDefaultRoleNames())
                .enabled(c.getEnabled())
                .localAuthEnabled(c.getLocalAuthEnabled())
                .createTime(c.getCreateTime())
                .updateTime(c.getUpdateTime())
                .build();
    }
}
