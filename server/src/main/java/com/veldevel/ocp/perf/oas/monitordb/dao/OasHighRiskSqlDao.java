/*
 * MyBatis mapper for three cluster-scoped queries that return SqlEntity rows. Each method binds
 * its arguments by @Param name to the statement mapped to it. Every method takes two windows: an
 * execution window (startTime/endTime) and a collection window (startCollectTime/endCollectTime).
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasHighRiskSqlDao {

    /**
     * The only method here without a timeout. Its arguments put the time windows first, while the
     * other two methods put the cluster first.
     */
    List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTime, @Param("endTime") Long endTime,
            @Param("startCollectTime") Long startCollectTime, @Param("endCollectTime") Long endCollectTime,
            @Param("obClusterId") Long obClusterId, @Param("clusterName") String clusterName);

    /**
     * All parameters except clusterName are Long, so swapping two positions still compiles but
     * binds the wrong window.
     */
    List<SqlEntity> listHighRiskSqlText(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime, @Param("startTime") Long startTime,
            @Param("endTime") Long endTime, @Param("timeout") Long timeout);

    /**
     * Takes the same arguments in the same order as listHighRiskSqlText, so a caller can fetch
     * both with one argument set.
     */
    List<SqlEntity> listHighRiskSqlAudit(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName, @Param("startCollectTime") Long startCollectTime,
            @Param("endCollectTime") Long endCollectTime, @Param("startTime") Long startTime,
            @Param("endTime") Long endTime, @Param("timeout") Long timeout);
}
