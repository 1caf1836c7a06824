/*
 * Implements ObHistClogAccess by passing each call to the injected ObHistClogRepository, so saving
 * and reading clog history happen through the repository. The class adds no logic of its own.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistClogAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistClogRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistClogDbAccessImpl implements ObHistClogAccess {

    /**
     * Spring injects the repository into this field.
     */
    @Autowired
    private ObHistClogRepository repository;

    @Override
    public void saveAll(List<ObHistClogEntity> entities) {
        // Hands the whole list to the repository in a single call; no filtering or splitting is
        // done here.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistClogEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds) {
        // Passes the cluster id, cluster name and snapshot id list to the repository method of the
        // same name and returns its result unchanged.
        return repository.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(obClusterId, clusterName, snapshotIds);
    }
}
