/*
 * Same filter shape as the paged sample query, without offset and with traceId added. It is built
 * through Lombok's builder, which calls the all-args constructor.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL samples with their raw text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleRawTextList {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String sqlId;
    /**
     * Null unless set, like every field here.
     */
    public String traceId;
    public String cause;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long limit;
    public Integer timeout;
}
