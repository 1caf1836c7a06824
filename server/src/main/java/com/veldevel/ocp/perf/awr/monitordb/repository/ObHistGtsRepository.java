/*
 * Spring Data JPA repository for GTS rows keyed by ObHistGtsEntity.Key. Its derived query returns
 * one cluster's rows, by id and name, for the listed snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistGtsRepository extends JpaRepository<ObHistGtsEntity, ObHistGtsEntity.Key>,
    JpaSpecificationExecutor<ObHistGtsEntity> {
    List<ObHistGtsEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
