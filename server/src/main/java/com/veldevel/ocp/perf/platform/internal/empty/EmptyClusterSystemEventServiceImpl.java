/*
 * Implements the cluster system event service as a no-op: the meta and event page lookups return
 * null, and both sync calls return without touching any cluster. The class carries no Spring
 * stereotype, so it becomes a bean only if something else registers it.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public class EmptyClusterSystemEventServiceImpl implements ClusterSystemEventService {

    @Override
    public ClusterSystemEventMeta findSystemEventMeta(long clusterId) {
        return null;
    }

    @Override
    public Page<ClusterSystemEvent> findSystemEvents(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
                                     List<String> modules,
                                     List<String> events, Pageable pageable) {
        // The page is null, not an empty Page, so reading its content fails.
        return null;
    }

    @Override
    public void syncSystemEvents(long clusterId) {
        
    }

    @Override
    public void syncServerEvents(long clusterId) {
        
    }
}
