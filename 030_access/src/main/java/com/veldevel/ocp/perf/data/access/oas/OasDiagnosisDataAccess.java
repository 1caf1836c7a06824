package com.veldevel.ocp.perf.data.access.oas;

import com.veldevel.ocp.perf.oas.entity.TenantAnomalySqlStatEntity;

import java.util.List;

public interface OasDiagnosisDataAccess {
    /**
     * Passes null for both clusterId and svrIp, so the four-argument form must accept nulls in
     * those positions.
     */
    default List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs) {
        return countGroupByTenant(starTimeUs, endTimeUs, null, null);
    }

    List<TenantAnomalySqlStatEntity> countGroupByTenant(Long starTimeUs, Long endTimeUs, Long clusterId, String svrIp);
}
