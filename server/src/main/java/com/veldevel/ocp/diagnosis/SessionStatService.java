/*
 * Declares two ways to get per-tenant session statistics: by tenant id, or for a cluster given as
 * its metadb entity.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;

import java.util.List;

public interface SessionStatService {
    List<TenantSessionStat> getTenantSessionStat(Long tenantId);

    List<TenantSessionStat> getTenantSessionStat(ObClusterEntity cluster);
}
