/*
 * MyBatis mapper for a per-tenant summary and a detail list of SQL. Both queries take a current
 * execution window and collection window plus compare start bounds. Both methods share one
 * nine-argument signature, so callers can pass identical values to each.
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasNewSqlDao {

    /**
     * Returns TenantNewSqlStatEntity rows rather than SqlEntity. The compare parameters supply
     * only start bounds, not end bounds. Here timeout is Integer, whereas the high-risk mappers
     * use Long.
     */
    List<TenantNewSqlStatEntity> countGroupByTenant(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime, @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("timeout") Integer timeout);

    /**
     * Takes the same nine parameters in the same order as countGroupByTenant.
     */
    List<SqlEntity> listNewSql(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime, @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("timeout") Integer timeout);

}
