/*
 * Declares per-tenant grouped slow SQL counts over a time range, read either from sample data or
 * from statistics. Each source has a two-argument overload that drops the filters.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.TenantSlowSqlStatEntity;

import java.util.List;

public interface SampleDataAccess {
    List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long clusterId,
            String tenantName);

    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTimeUs, Long endTimeUs, Long clusterId,
            String tenantName);

    /**
     * Passes null cluster id and tenant name, so the four-argument version decides whether nulls
     * mean no filter.
     */
    default List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    /**
     * Same null delegation as above, but to the statistics-based query.
     */
    default List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenantFromStatistics(startTimeUs, endTimeUs, null, null);
    }
}
