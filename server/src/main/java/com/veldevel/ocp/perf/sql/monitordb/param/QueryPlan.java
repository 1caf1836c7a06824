/*
 * Lombok parameter object with public fields; dynamicSql is a primitive boolean and defaults to
 * false when not set on the builder, while the other fields default to null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plans of one SQL collected in [startTimeUs, endTimeUs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryPlan {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String sqlId;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long limit;
    public boolean dynamicSql;
    public Integer timeout;
}
