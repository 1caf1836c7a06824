/*
 * Spring Data JPA repository for replica rows keyed by ObHistReplicaEntity.Key. Unlike most
 * siblings, it filters by a single clusterId plus a list of snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistReplicaEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistReplicaRepository extends JpaRepository<ObHistReplicaEntity, ObHistReplicaEntity.Key>,
    JpaSpecificationExecutor<ObHistReplicaEntity> {
    List<ObHistReplicaEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotId, Long clusterId);
}
