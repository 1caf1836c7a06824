/*
 * Search filters over stored credentials by target type, by credential name and by the OB cluster,
 * tenant and user a login belongs to.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a credential search; null fields match anything.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCredentialParam {
    private AccessTargetType targetType;
    private String name;
    private String clusterName;
    private String tenantName;
    private String username;

    /**
     * Builds a filter for OB logins only, with target type fixed to OB and name left unset; for
     * example ob("c1", "sys", "root") looks for root@sys on cluster c1.
     */
    public static SearchCredentialParam ob(String clusterName, String tenantName, String username) {
        return SearchCredentialParam.builder()
                .targetType(AccessTargetType.OB)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .username(username)
                .build();
    }
}
