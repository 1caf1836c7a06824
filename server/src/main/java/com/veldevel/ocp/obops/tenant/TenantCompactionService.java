package com.veldevel.ocp.obops.tenant;

public interface TenantCompactionService {

    /**
     * Starts a major compaction of the tenant.
     */
    void triggerTenantCompaction(Long tenantId);
}
