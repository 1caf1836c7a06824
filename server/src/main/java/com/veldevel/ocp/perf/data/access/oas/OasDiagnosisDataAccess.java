package com.veldevel.ocp.perf.data.access.oas;

import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface OasDiagnosisDataAccess {
    /**
     * Passes null for both obClusterId and clusterName, so the four-argument form must accept
     * nulls in those positions.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);
}
