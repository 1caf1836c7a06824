/*
 * New-SQL count for each tenant, held by TenantStatCounter, whose key type is also returned by the
 * high-risk SQL entity.
 */
package com.veldevel.ocp.perf.oas.entity;

import lombok.Builder;
import lombok.Data;

public class TenantNewSqlStatEntity extends TenantStatCounter {

    public TenantNewSqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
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
     * Lombok equals compares the three fields exactly, so cluster names that differ only in case
     * give different keys.
     */
    public TenantNewSqlStatEntity.TenantKey getTenantKey() {
        return TenantKey.builder().obClusterId(obClusterId).obTenantId(
                getObTenantId()).clusterName(clusterName).build();
    }
}
