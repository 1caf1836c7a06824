/*
 * Lombok holder combining a list of SQL ids with a collect time, a time range, a length and a
 * limit.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Texts of the given SQLs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlTextListBySqlIds {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    /**
     * May be null or empty, since nothing here checks it.
     */
    public List<String> sqlIds;
    public Long collectTimeUs;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long length;
    public Long limit;
    public Integer timeout;
}
