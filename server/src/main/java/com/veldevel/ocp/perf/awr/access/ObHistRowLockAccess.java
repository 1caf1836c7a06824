/*
 * Declares batch saving of row lock history rows and lookup by a list of snapshot ids and cluster
 * id only.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistRowLockEntity;

import java.util.List;

public interface ObHistRowLockAccess {

    void saveAll(List<ObHistRowLockEntity> rowLockEntityList);

    List<ObHistRowLockEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId);
}
