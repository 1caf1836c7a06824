/*
 * Spring Data JPA repository for location cache rows keyed by ObHistLocationCacheEntity.Key. Its
 * derived query fetches one cluster's rows, by id and name, for any of the given snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistLocationCacheRepository extends JpaRepository<ObHistLocationCacheEntity,
    ObHistLocationCacheEntity.Key>,
    JpaSpecificationExecutor<ObHistLocationCacheEntity> {
    List<ObHistLocationCacheEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
