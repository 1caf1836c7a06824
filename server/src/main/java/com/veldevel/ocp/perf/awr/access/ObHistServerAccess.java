/*
 * Declares lookup of server history rows by snapshot ids and cluster id, and batch saving of such
 * rows.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistServerEntity;

import java.util.List;

public interface ObHistServerAccess {

    List<ObHistServerEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId);

    void saveAll(List<ObHistServerEntity> serverEntityList);
}
