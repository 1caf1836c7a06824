/*
 * Spring Data JPA repository for cache rows keyed by ObHistCacheEntity.Key. Its queries are
 * derived from the method names and filter by snapshot, ob cluster id and cluster name.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistCacheEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistCacheRepository extends JpaRepository<ObHistCacheEntity, ObHistCacheEntity.Key>,
    JpaSpecificationExecutor<ObHistCacheEntity> {
    /**
     * Matches any of the given snapshot ids. Both the cluster id and the cluster name must match.
     */
    List<ObHistCacheEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
        Long obClusterId, String clusterName);
    List<ObHistCacheEntity> findBySnapshotIdEqualsAndObClusterIdEqualsAndClusterNameEquals(Long snapshotId,
        Long obClusterId, String clusterName);
}
