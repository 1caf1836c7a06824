/*
 * Declares MyBatis mapper queries over sample data that group by tenant. Both grouped queries take
 * the same time range and cluster filters and differ only in the row type returned, while a
 * two-argument default narrows the SqlEntity query to the time range.
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasSampleDao {

    List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName);

    /**
     * Uses the same four filters as countGroupByTenant but returns TenantSlowSqlStatEntity rows.
     */
    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * Delegates to the four-argument query with null for both cluster arguments.
     */
    default List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTimeUs, @Param("endTime") Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

}
