/*
 * Lombok parameter object carrying two windows, one over collect time and one over time, plus an
 * inner flag and a text filter; every field is boxed and may be null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * High-risk SQL texts of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryHighRiskSqlParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long startCollectTime;
    public Long endCollectTime;
    public Long startTime;
    public Long endTime;
    public Boolean inner;
    public String sqlText;
}
