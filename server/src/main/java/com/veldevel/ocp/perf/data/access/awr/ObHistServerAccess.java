/*
 * Reads server snapshot rows for a list of snapshot ids within one cluster id, taking no cluster
 * name, and saves a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistServerEntity;

import java.util.List;

public interface ObHistServerAccess {
    List<ObHistServerEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIds,
                                                                          Long obClusterId);

    void saveAll(List<ObHistServerEntity> entities);
}
