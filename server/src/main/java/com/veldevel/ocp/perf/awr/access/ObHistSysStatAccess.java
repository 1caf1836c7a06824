/*
 * Declares lookup of system statistic history rows by snapshot ids and cluster id, plus batch
 * saving of those rows.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;

import java.util.List;

public interface ObHistSysStatAccess {

    List<ObHistSysStatEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId);

    void saveAll(List<ObHistSysStatEntity> stateEntityList);
}
