/*
 * Spring Data JPA repository for RPC rows keyed by ObHistRpcEntity.Key. Its derived query returns
 * one cluster's rows, by id and name, for the listed snapshot ids.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObHistRpcRepository extends JpaRepository<ObHistRpcEntity, ObHistRpcEntity.Key>,
    JpaSpecificationExecutor<ObHistRpcEntity> {
    List<ObHistRpcEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
        String clusterName, List<Long> snapshotIds);
}
