package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SeriesCount;

import java.util.List;

public interface SqlAuditSampleStatisticsAccess {

    void deleteAll();

    /**
     * svrIp comes after the time range here, unlike the other accessors, which put it next to
     * clusterId.
     */
    List<SeriesCount> clusterSlowSqlTendency(Long clusterId, Long startTimeUs, Long endTimeUs, String svrIp);
}
