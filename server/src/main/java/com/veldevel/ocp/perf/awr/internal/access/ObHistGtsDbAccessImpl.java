/*
 * Implements ObHistGtsAccess by passing each call to the injected ObHistGtsRepository; saving and
 * reading GTS history both go through the repository unchanged.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistGtsAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistGtsRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistGtsDbAccessImpl implements ObHistGtsAccess {

    /**
     * Injected by Spring.
     */
    @Autowired
    private ObHistGtsRepository repository;

    @Override
    public void saveAll(List<ObHistGtsEntity> entities) {
        // Passes the entire list to the repository in one call and adds no checks.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistGtsEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds) {
        // Passes the cluster id, cluster name and snapshot id list straight to the repository
        // method with the same name and returns what it gives back.
        return repository.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(obClusterId, clusterName, snapshotIds);
    }
}
