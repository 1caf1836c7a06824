package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.tenant.model.TenantSessionCount;

import java.util.List;

public interface TenantSessionService {

    /**
     * Sessions and active sessions of every tenant of the cluster, 0 for a tenant without sessions.
     */
    List<TenantSessionCount> countSession(ObClusterEntity cluster);
}
