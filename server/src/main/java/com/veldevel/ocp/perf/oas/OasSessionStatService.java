package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;

import java.util.List;

/**
 * Gives session stats for every tenant of a cluster, given by its ID or by its entity.
 */
public interface OasSessionStatService {

    List<OasTenantSessionStat> getTenantSessionStat(Long clusterId);

    List<OasTenantSessionStat> getTenantSessionStat(ObClusterEntity cluster);
}
