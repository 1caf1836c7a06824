package com.veldevel.ocp.diagnosis.entity;

/**
 * Per-tenant slow SQL count. All of its state lives in TenantStatCounter.
 */
public class TenantSlowSqlStatEntity extends TenantStatCounter {

    public TenantSlowSqlStatEntity(Long obClusterId, String clusterName, Long obTenantId, Long count) {
        super(obClusterId, clusterName, obTenantId, count);
    }

}
