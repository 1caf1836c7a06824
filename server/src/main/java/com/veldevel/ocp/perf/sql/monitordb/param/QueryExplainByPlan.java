package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Explain of one plan by server, plan id and first load time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryExplainByPlan {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long planId;
    public Long firstLoadTimeUs;
    public Long startTimeUs;
    public Long endTimeUs;
    public Integer timeout;
}
