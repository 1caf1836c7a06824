/*
 * Reads replica snapshot rows for a list of snapshot ids within one cluster id, taking no cluster
 * name, and saves a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistReplicaEntity;

import java.util.List;

public interface ObHistReplicaAccess {
    List<ObHistReplicaEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIds,
                                                                           Long obClusterId);

    void saveAll(List<ObHistReplicaEntity> entities);
}
