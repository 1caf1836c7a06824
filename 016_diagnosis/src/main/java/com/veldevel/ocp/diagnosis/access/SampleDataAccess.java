package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantSlowSqlStatEntity;

import java.util.List;

/**
 * Bounds are microseconds; for one second, pass 1_000_000, not 1_000. Passing milliseconds shrinks
 * the window a thousandfold.
 */
public interface SampleDataAccess {
    List<TenantSlowSqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs, Long clusterId,
            String tenantName);

    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long starTimeUs, Long endTimeUs, Long clusterId,
            String tenantName);

    default List<TenantSlowSqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs) {
        return countGroupByTenant(starTimeUs, endTimeUs, null, null);
    }

    /**
     * Same null filters as the sample-based overload.
     */
    default List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long starTimeUs, Long endTimeUs) {
        return countGroupByTenantFromStatistics(starTimeUs, endTimeUs, null, null);
    }
}
