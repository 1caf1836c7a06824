/*
 * Saves and looks up RPC history rows in the monitor database by handing each call of the access
 * interface unchanged to the Spring-injected JPA repository. The lookup forwards cluster id,
 * cluster name and the snapshot id list in the same order it receives them.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistRpcAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistRpcRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistRpcDbAccessImpl implements ObHistRpcAccess {

    @Autowired
    private ObHistRpcRepository repository;

    @Override
    public void saveAll(List<ObHistRpcEntity> entities) {
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistRpcEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds) {
        return repository.findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(obClusterId, clusterName, snapshotIds);
    }
}
