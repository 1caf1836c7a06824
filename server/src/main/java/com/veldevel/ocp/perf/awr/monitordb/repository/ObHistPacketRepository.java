/*
 * Spring Data JPA repository for packet rows keyed by ObHistPacketEntity.Key. Its derived queries
 * return one cluster's rows, by id and name, for a single snapshot or for a set of snapshots.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistPacketEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistPacketRepository extends JpaRepository<ObHistPacketEntity, ObHistPacketEntity.Key>,
    JpaSpecificationExecutor<ObHistPacketEntity> {
    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdEquals(Long obClusterId,
        String clusterName, Long snapshotId);

    /**
     * Same filter as the single-snapshot query, but matches any id in the list.
     */
    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
