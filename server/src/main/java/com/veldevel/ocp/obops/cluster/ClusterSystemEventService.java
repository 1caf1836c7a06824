/*
 * Declares the cluster system-event operations: reading event metadata for a cluster, paging its
 * events by time window, module and event filters, and syncing cluster-level and server-level
 * events for one cluster id.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;
import java.time.OffsetDateTime;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClusterSystemEventService {

    ClusterSystemEventMeta findSystemEventMeta(long clusterId);

    Page<ClusterSystemEvent> findSystemEvents(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime, List<String> modules, List<String> events, Pageable pageable);

    void syncSystemEvents(long clusterId);

    void syncServerEvents(long clusterId);

}
