package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.Collection;
import java.util.List;

/**
 * Reads host rows of the metadb.
 */
public interface HostDaoManager {

    /**
     * Throws NotFound for an unknown id.
     */
    HostEntity findHostEntity(Long hostId);

    /**
     * Hosts of the given ids that exist, each once, in the order of the ids.
     */
    List<HostEntity> findHostEntities(Collection<Long> hostIds);
}
