/*
 * Lombok holder whose reference-typed fields all default to null. Its filters are scoped by
 * cluster, tenant and server and bounded by a time range and a limit.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQLs with stats but no recorded text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlTextMissing {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long limit;
    public Integer timeout;
}
