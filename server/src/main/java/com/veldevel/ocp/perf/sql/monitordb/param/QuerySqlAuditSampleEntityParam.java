/*
 * Lombok parameter object naming cluster, tenant, server, SQL id and trace id with a window and
 * timeout; all fields are boxed, so any left unset on the builder is null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of SQL samples of one SQL or trace.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleEntityParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public String sqlId;
    public String traceId;
    public Long startTimeUs;
    public Long endTimeUs;
    public Integer timeout;
}
