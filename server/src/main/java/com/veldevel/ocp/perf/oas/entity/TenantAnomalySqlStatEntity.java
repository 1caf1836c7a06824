/*
 * Anomaly-SQL count for each tenant; the constructor passes all four values to TenantStatCounter
 * unchanged.
 */
package com.veldevel.ocp.perf.oas.entity;

public class TenantAnomalySqlStatEntity extends TenantStatCounter {

    public TenantAnomalySqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
        super(obClusterId, clusterName, obTenantId, count);
    }

}
