/*
 * Declares batch saving of replica history rows and lookup by a list of snapshot ids and cluster
 * id, with no cluster name.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistReplicaEntity;

import java.util.List;

public interface ObHistReplicaAccess {

    void saveAll(List<ObHistReplicaEntity> obHistReplicaEntityList);

    List<ObHistReplicaEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId);

}
