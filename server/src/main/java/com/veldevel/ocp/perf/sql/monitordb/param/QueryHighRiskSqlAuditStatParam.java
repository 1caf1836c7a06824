/*
 * Lombok parameter object with public fields; the max* thresholds, the text filter and offset and
 * limit are boxed and stay null unless set on the builder.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * High-risk SQL stats of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryHighRiskSqlAuditStatParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long beginTimeUs;
    public Long endTimeUs;
    public Long maxReturnRows;
    public Long maxAffectRows;
    public Long maxPartitionCount;
    public String sqlText;
    public Long offset;
    public Long limit;
}
