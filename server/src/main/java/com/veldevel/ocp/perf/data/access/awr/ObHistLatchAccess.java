/*
 * Reads latch rows for a list of snapshot ids within one cluster id, taking no cluster name, and
 * saves a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistLatchEntity;

import java.util.List;

public interface ObHistLatchAccess {
    List<ObHistLatchEntity> findBySnapshotIdInAndClusterIdEquals(
        List<Long> snapshotId, Long obClusterId);

    void saveAll(List<ObHistLatchEntity> resultList);
}
