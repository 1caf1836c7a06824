/*
 * Spring Data JPA repository for server rows whose id type is the separate ObHistServerKey class.
 * Its derived query filters by clusterId and any of the given snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistServerEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistServerKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistServerRepository extends JpaRepository<ObHistServerEntity, ObHistServerKey>,
    JpaSpecificationExecutor<ObHistServerEntity> {
    List<ObHistServerEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotId, Long clusterId);
}
