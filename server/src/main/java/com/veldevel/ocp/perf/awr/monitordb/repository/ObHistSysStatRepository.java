/*
 * Spring Data JPA repository for system statistic rows whose id type is ObHistSysStatKey. Its
 * derived query filters by clusterId and any of the listed snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;
import com.veldevel.ocp.perf.awr.entity.ObHistSysStatKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistSysStatRepository extends JpaRepository<ObHistSysStatEntity, ObHistSysStatKey>,
    JpaSpecificationExecutor<ObHistSysStatEntity> {
    List<ObHistSysStatEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotId, Long clusterId);
}
