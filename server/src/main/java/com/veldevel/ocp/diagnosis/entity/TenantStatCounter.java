package com.veldevel.ocp.diagnosis.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One count for one tenant of a cluster, the cluster identified by both its ID and its name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantStatCounter {
    public Long obClusterId;
    public String clusterName;
    private Long obTenantId;
    public Long count;
}
