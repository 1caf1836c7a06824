/*
 * Declares MyBatis mapper methods for high-risk SQL: a count grouped by tenant and two listings,
 * text and audit records. Each is bounded by a startTime/endTime range and a
 * startCollectTime/endCollectTime range, plus a cluster given by ID and name. Values reach the
 * mapped SQL by their @Param names, not by position.
 */
package com.veldevel.ocp.diagnosis.monitordb.dao;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DiagHighRiskSqlDao {

    List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * The argument order differs from countGroupByTenant: cluster ID and name come first and the
     * time ranges follow. Callers must not reuse one positional argument list for both methods.
     * The listing methods also take a timeout parameter.
     */
    List<SqlEntity> listHighRiskSqlText(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("timeout") Long timeout);

    /**
     * list sql_audit records and time columns and ids group by concatHash.
     */
    List<SqlEntity> listHighRiskSqlAudit(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime,
            @Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("timeout") Long timeout);
}
