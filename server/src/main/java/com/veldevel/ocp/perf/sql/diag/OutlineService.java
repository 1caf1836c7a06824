package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.sql.diag.model.Outline;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Outlines the platform created or dropped on a cluster's tenants.
 */
public interface OutlineService {

    /**
     * Outline operations on the cluster's tenants between start and end, oldest first; drops are left out
     * unless {@code includeDropped}.
     */
    List<Outline> getOutlineHistory(ObClusterEntity cluster, OffsetDateTime startTime, OffsetDateTime endTime,
            boolean includeDropped);
}
