/*
 * Implements ObHistLocationCacheAccess by forwarding each call to the injected
 * ObHistLocationCacheRepository. It saves and reads location cache history only through the
 * repository, with no logic of its own.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistLocationCacheAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistLocationCacheRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistLocationCacheDbAccessImpl implements ObHistLocationCacheAccess {

    /**
     * Spring injects the repository into this field.
     */
    @Autowired
    private ObHistLocationCacheRepository repository;

    @Override
    public void saveAll(List<ObHistLocationCacheEntity> entities) {
        // Forwards the list to the repository in a single call, without filtering.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistLocationCacheEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds) {
        // Forwards the cluster id, cluster name and snapshot id list to the repository method with
        // the same name and returns its result unchanged.
        return repository.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(obClusterId, clusterName, snapshotIds);
    }
}
