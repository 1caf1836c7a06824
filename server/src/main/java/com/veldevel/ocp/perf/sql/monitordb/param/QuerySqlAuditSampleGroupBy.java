/*
 * Lombok parameter object with the same key fields as the sample query but adding a text filter,
 * inner flag and row limit; dynamicSql is a primitive and defaults to false, the rest to null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL samples grouped per SQL over [startTimeUs, endTimeUs).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleGroupBy {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public String sqlId;
    public String sqlText;
    public Boolean includeInner;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long limit;
    public boolean dynamicSql;
    public Integer timeout;
}
