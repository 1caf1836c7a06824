package com.veldevel.ocp.core.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A tenant with its service name, as the config server serves it. Equality is the tenant's
 * identity (cluster name and tenant name), so a modified copy replaces the cached one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObTenantInfo {

    private Long obTenantId;

    @EqualsAndHashCode.Include
    private String name;

    @EqualsAndHashCode.Include
    private String clusterName;

    private Long obClusterId;

    private String role;

    private String serviceName;
}
