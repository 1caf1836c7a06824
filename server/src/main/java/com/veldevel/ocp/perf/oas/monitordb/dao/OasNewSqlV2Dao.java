/*
 * MyBatis mapper whose two signatures and @Param names match OasNewSqlDao exactly. It can replace
 * that mapper at any call site without changing arguments.
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasNewSqlV2Dao {

    /**
     * Keeps the Integer timeout and the start-only compare bounds of OasNewSqlDao's version.
     */
    List<TenantNewSqlStatEntity> countGroupByTenant(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime, @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("timeout") Integer timeout);

    /**
     * Takes the same parameter list and order as countGroupByTenant in this interface.
     */
    List<SqlEntity> listNewSql(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime, @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("timeout") Integer timeout);
}
