/*
 * Spring Data JPA repository for partition-hit rows keyed by ObHistPartitionHitEntity.Key. Its
 * derived query returns one cluster's rows, by id and name, for any of the given snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistPartitionHitEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistPartitionHitRepository extends JpaRepository<ObHistPartitionHitEntity,
    ObHistPartitionHitEntity.Key>,
    JpaSpecificationExecutor<ObHistPartitionHitEntity> {
    List<ObHistPartitionHitEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
