/*
 * Declares MyBatis mapper methods for SQL diagnosis data: a batch replace-into write of diagnosis
 * entities, per-tenant anomaly counts over a time range with an optional cluster filter, and
 * removeAll. The two-argument count delegates in Java with null cluster arguments.
 */
package com.veldevel.ocp.diagnosis.monitordb.dao;

import com.veldevel.ocp.diagnosis.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface PerfSqlDiagnosisDao {

    void batchReplaceInto(@Param("entities") List<SqlDiagnosisEntity> sqlDiagnosisEntities);

    List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime,
            @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    default List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTime") Long startTimeUs,
            @Param("endTime") Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    void removeAll();

}
