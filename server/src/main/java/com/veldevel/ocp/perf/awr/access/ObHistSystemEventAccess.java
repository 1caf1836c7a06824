/*
 * Declares reading system event history rows and writing them in batches.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;

import java.util.List;

public interface ObHistSystemEventAccess {
    /**
     * Besides the snapshot ids, the lookup takes cluster id and cluster name as its first two
     * arguments.
     */
    List<ObHistSystemEventEntity> findBySnapshotIdIn(Long obClusterId, String clusterName,
            List<Long> snapshotIdList);

    void batchReplaceInto(List<ObHistSystemEventEntity> systemEventEntityList);
}
