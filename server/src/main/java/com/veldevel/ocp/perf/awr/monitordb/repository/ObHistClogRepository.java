/*
 * Spring Data JPA repository for clog rows keyed by ObHistClogEntity.Key. Its single derived query
 * selects one cluster's rows, by id and name, for a set of snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistClogRepository extends JpaRepository<ObHistClogEntity, ObHistClogEntity.Key>,
    JpaSpecificationExecutor<ObHistClogEntity> {
    List<ObHistClogEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
