/*
 * Jackson binding of one cluster from a data-platform response. Each field is read from the
 * PascalCase JSON key in its JsonProperty, and the tenant and zone lists bind nested OasObTenant
 * and OasObZone entries.
 */
package com.veldevel.ocp.perf.platform.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class OasObCluster {
    @JsonProperty("ObClusterId")
    private Long obClusterId;
    @JsonProperty("ClusterName")
    private String clusterName;
    @JsonProperty("ObVersion")
    private String obVersion;
    @JsonProperty("VpcName")
    private String vpcName;
    @JsonProperty("ObTenantList")
    private List<OasObTenant> obTenantList;
    @JsonProperty("ObZoneList")
    private List<OasObZone> obZoneList;
}
