/*
 * Declares statistics storage operations: removing all rows, and reading counts as a series for a
 * cluster within a time range.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SeriesCount;

import java.util.List;

public interface SqlAuditSampleStatisticsAccess {

    /**
     * Takes no filter parameters, so it clears everything this accessor covers.
     */
    void deleteAll();

    List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs, Long obClusterId, String clusterName);
}
