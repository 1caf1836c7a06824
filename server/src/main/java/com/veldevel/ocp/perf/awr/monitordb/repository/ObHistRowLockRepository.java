/*
 * Spring Data JPA repository for row-lock rows whose id type is the separate ObHistRowLockKey
 * class. Its derived query filters by clusterId and a list of snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistRowLockEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistRowLockKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistRowLockRepository extends JpaRepository<ObHistRowLockEntity, ObHistRowLockKey>,
    JpaSpecificationExecutor<ObHistRowLockEntity> {
    List<ObHistRowLockEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotId, Long clusterId);
}
