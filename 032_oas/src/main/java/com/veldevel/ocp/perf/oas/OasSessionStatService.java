package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;

import java.util.List;

/**
 * Gives session stats for one tenant by its ID, or for every tenant of a cluster.
 */
public interface OasSessionStatService {

    List<OasTenantSessionStat> getTenantSessionStat(Long tenantId);

    List<OasTenantSessionStat> getTenantSessionStat(ObClusterEntity cluster);
}
