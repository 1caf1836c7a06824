/*
 * Lombok data holder for the filters and paging of an SQL sample query. Its public fields can be
 * read directly or through the generated accessors.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL samples of one SQL, paged.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleList {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String sqlId;
    public String cause;
    public Long startTimeUs;
    public Long endTimeUs;
    /**
     * Boxed, so offset and limit stay null unless set.
     */
    public Long offset;
    public Long limit;
    public Integer timeout;
}
