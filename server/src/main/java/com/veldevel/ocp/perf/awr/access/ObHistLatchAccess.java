/*
 * Declares batch saving of latch history rows and lookup by snapshot ids and cluster id, with no
 * cluster name filter.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistLatchEntity;

import java.util.List;

public interface ObHistLatchAccess {

    void saveAll(List<ObHistLatchEntity> obHistLatchEntityList);

    List<ObHistLatchEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long obClusterId);
}
