/*
 * Declares MyBatis mapper queries over a second sample source, grouped by tenant. Both grouped
 * queries share time range and cluster filters, one returning SqlEntity rows and one
 * TenantSlowSqlStatEntity rows, and a default overload supplies only the time range.
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasSampleV2Dao {

    /**
     * Mapped SQL reads the four arguments under startTime, endTime, obClusterId and clusterName.
     */
    List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName);


    /**
     * Same filters as countGroupByTenant, but the rows are TenantSlowSqlStatEntity.
     */
    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);


    /**
     * Calls the four-argument query, leaving obClusterId and clusterName null.
     */
    default List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTimeUs, @Param("endTime") Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }
}
