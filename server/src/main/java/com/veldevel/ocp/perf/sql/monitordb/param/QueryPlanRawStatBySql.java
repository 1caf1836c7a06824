/*
 * Lombok parameter object; level selects which stat rows are read, and dynamicSql, a primitive, is
 * false unless set, unlike the boxed fields that stay null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Per-plan stats of one SQL over [startTimeUs, endTimeUs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryPlanRawStatBySql {
    public Integer level;
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String sqlId;
    public Long startTimeUs;
    public Long endTimeUs;
    public boolean dynamicSql;
    public Integer timeout;
}
