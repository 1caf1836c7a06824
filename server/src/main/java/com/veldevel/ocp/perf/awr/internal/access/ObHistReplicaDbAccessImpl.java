/*
 * Implements ObHistReplicaAccess by passing each call to the injected ObHistReplicaRepository.
 * Unlike the clog and GTS access classes, its lookup filters by a list of snapshot ids and a
 * single cluster id.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistReplicaAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistReplicaEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistReplicaRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistReplicaDbAccessImpl implements ObHistReplicaAccess {

    /**
     * Injected by Spring.
     */
    @Autowired
    private ObHistReplicaRepository repository;

    @Override
    public void saveAll(List<ObHistReplicaEntity> entities) {
        // Passes the list to the repository in one call.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistReplicaEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId) {
        // Passes the snapshot id list and cluster id to the repository method of the same name, in
        // the same argument order, and returns its result.
        return repository.findBySnapshotIdInAndClusterIdEquals(snapshotIdList, clusterId);
    }
}
