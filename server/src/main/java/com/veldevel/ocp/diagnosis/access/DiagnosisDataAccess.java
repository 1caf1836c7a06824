/*
 * Declares per-tenant grouped counts of anomaly SQL over a time range, with an overload that drops
 * the cluster and tenant filters.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface DiagnosisDataAccess {
    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startDateTime, Long endDateTime, Long obClusterId,
            String tenantName);

    /**
     * Passes null cluster id and tenant name, leaving their handling to the four-argument
     * overload.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startDateTime, Long endDateTime) {
        return countGroupByTenant(startDateTime, endDateTime, null, null);
    }
}
