/*
 * Declares MyBatis mapper methods that count SQL per tenant over a start/end time range,
 * optionally narrowed by cluster ID and name. One form returns SqlEntity rows; the statistics form
 * returns TenantSlowSqlStatEntity rows.
 */
package com.veldevel.ocp.diagnosis.monitordb.dao;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.entity.TenantSlowSqlStatEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DiagSampleV2Dao {

    List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * Delegates in plain Java to the four-argument form, passing null for both cluster arguments.
     */
    default List<SqlEntity> countGroupByTenant(@Param("startTime") Long startTimeUs, @Param("endTime") Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }
}
