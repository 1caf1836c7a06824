/*
 * Starts a tenant major freeze: loads the tenant record, asks a compaction operator on its cluster
 * to freeze the tenant by name, then logs.
 */
package com.veldevel.ocp.obops.tenant.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TenantCompactionServiceImpl implements TenantCompactionService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public void triggerTenantCompaction(Long tenantId) {
        // A null or unknown id throws here, before any operator is created.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        userObOperatorFactory.createCompactionOperator(tenant.getClusterId()).tenantMajorFreeze(tenant.getName());
        // Reached only when the freeze call returns without throwing.
        log.info("Tenant major compaction triggered, tenantId={}, tenantName={}", tenantId, tenant.getName());
    }
}
