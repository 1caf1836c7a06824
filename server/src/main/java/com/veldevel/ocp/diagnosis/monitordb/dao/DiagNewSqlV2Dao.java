/*
 * Declares MyBatis mapper methods for new SQL. countGroupByTenant yields TenantNewSqlStatEntity
 * rows per tenant, and listNewSql yields SqlEntity statements. Both share one parameter list in
 * one order: start/end time and collect-time ranges, compareStartCollectTime and compareStartTime
 * bound by @Param name, a cluster ID and name, and an Integer timeout.
 */
package com.veldevel.ocp.diagnosis.monitordb.dao;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.entity.TenantNewSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DiagNewSqlV2Dao {

    List<TenantNewSqlStatEntity> countGroupByTenant(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("timeout") Integer timeout);

    List<SqlEntity> listNewSql(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime,
            @Param("compareStartCollectTime") Long compareStartCollectTime,
            @Param("compareStartTime") Long compareStartTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("timeout") Integer timeout);
}
