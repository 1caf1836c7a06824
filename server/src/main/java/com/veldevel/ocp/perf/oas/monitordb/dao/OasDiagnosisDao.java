/*
 * Declares MyBatis mapper calls for SQL diagnosis data: a batch call taking SqlDiagnosisEntity
 * rows, a per-tenant query returning TenantAnomalySqlStatEntity rows for a time range and cluster,
 * and a call that clears all rows.
 */
package com.veldevel.ocp.perf.oas.monitordb.dao;

import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OasDiagnosisDao {

    /**
     * The "entities" key is the collection name the mapped statement reads, so it must stay as is.
     */
    void batchReplaceInto(@Param("entities") List<SqlDiagnosisEntity> entities);

    List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTime") Long startTime,
            @Param("endTime") Long endTime, @Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName);

    /**
     * Passes null for obClusterId and clusterName to the four-argument query.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(@Param("startTime") Long startTimeUs,
            @Param("endTime") Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    void removeAll();

}
