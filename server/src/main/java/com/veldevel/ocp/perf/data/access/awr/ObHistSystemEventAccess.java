/*
 * Reads system-event rows for a cluster id and name over a list of snapshot ids. Its only write
 * method is batchReplaceInto.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;

import java.util.List;

public interface ObHistSystemEventAccess {
    List<ObHistSystemEventEntity> findBySnapshotIdIn(Long obClusterId, String clusterName,
            List<Long> snapshotIds);

    void batchReplaceInto(List<ObHistSystemEventEntity> entities);
}
