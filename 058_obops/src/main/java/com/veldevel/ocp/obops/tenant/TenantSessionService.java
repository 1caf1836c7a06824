package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;

import java.util.List;

public interface TenantSessionService {

    /**
     * Sessions and active sessions per tenant of the cluster; tenants the platform doesn't know are left out.
     */
    List<TenantSessionCount> countSession(ObClusterEntity cluster);
}
