/*
 * Reads row-lock snapshot rows for a list of snapshot ids within one cluster id, taking no cluster
 * name, and saves a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistRowLockEntity;

import java.util.List;

public interface ObHistRowLockAccess {
    List<ObHistRowLockEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIds,
                                                                           Long obClusterId);

    void saveAll(List<ObHistRowLockEntity> entities);
}
