package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stats of one plan (server, plan id, first load time) over [startTimeUs, endTimeUs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryPlanRawStatByPlan {
    public Integer level;
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long planId;
    public Long firstLoadTime;
    public Long startTimeUs;
    public Long endTimeUs;
    public Integer timeout;
}
