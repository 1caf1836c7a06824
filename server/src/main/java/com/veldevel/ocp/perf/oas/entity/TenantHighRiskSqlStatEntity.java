/*
 * High-risk SQL count for each tenant, held by TenantStatCounter, that yields a key of cluster ID,
 * cluster name and tenant ID.
 */
package com.veldevel.ocp.perf.oas.entity;

import lombok.Builder;
import lombok.Data;

public class TenantHighRiskSqlStatEntity extends TenantStatCounter {
    public TenantHighRiskSqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
        super(obClusterId, clusterName, obTenantId, count);
    }

    @Data
    @Builder
    public static class TenantKey {
        public Long obClusterId;
        public String clusterName;
        private Long obTenantId;
    }

    /**
     * Returns the new-SQL entity's key type rather than the nested one, so keys from both stat
     * kinds share one type and can match.
     */
    public TenantNewSqlStatEntity.TenantKey getTenantKey() {
        return TenantNewSqlStatEntity.TenantKey.builder().obClusterId(obClusterId).obTenantId(
                getObTenantId()).clusterName(clusterName).build();
    }
}
