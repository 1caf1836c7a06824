package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;

import java.util.List;

public interface DeadLockService {

    /**
     * The deadlocks the cluster detected in the tenant, one entry per member of each cycle.
     */
    List<DeadLock> listDeadlocks(ObClusterEntity cluster, ObTenantEntity tenant);
}
