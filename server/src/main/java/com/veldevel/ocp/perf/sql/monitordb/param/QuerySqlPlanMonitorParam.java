/*
 * Lombok holder naming a cluster, tenant, server, trace and time range for a plan monitor lookup.
 * Every field is a reference type and starts null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plan monitor rows of one trace.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlPlanMonitorParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public String traceId;
    public Long startTimeUs;
    public Long endTimeUs;
    public Integer timeout;
}
