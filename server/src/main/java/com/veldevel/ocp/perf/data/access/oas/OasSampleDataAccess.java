/*
 * Declares per-tenant slow-SQL counts in two pairs; in each pair a two-argument default forwards
 * to the four-argument form with null cluster id and name, so implementations of both
 * four-argument methods must allow those nulls.
 */
package com.veldevel.ocp.perf.data.access.oas;

import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;

import java.util.List;

public interface OasSampleDataAccess {

    /**
     * Passes null for obClusterId and clusterName, so the four-argument form must accept both as
     * null.
     */
    default List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }

    List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    /**
     * Mirrors the two-argument countGroupByTenant above but forwards to the FromStatistics
     * variant, again with both cluster arguments null.
     */
    default List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenantFromStatistics(startTimeUs, endTimeUs, null, null);
    }

    List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTimeUs, Long endTimeUs,
            Long obClusterId, String clusterName);

}
