/*
 * Spring Data JPA repository for parameter rows keyed by ObHistParameterEntity.Key. Its derived
 * query returns one cluster's rows, by id and name, for any listed snapshot.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistParameterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistParameterRepository extends JpaRepository<ObHistParameterEntity, ObHistParameterEntity.Key>,
    JpaSpecificationExecutor<ObHistParameterEntity> {
    List<ObHistParameterEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
        Long obClusterId, String clusterName);
}
