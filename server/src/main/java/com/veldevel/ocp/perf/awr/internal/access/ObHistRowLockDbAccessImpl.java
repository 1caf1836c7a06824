/*
 * Implements ObHistRowLockAccess by passing each call to the injected ObHistRowLockRepository. It
 * reads row lock history by a list of snapshot ids and one cluster id.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistRowLockAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistRowLockEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistRowLockRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistRowLockDbAccessImpl implements ObHistRowLockAccess {

    /**
     * Injected by Spring.
     */
    @Autowired
    private ObHistRowLockRepository repository;

    @Override
    public void saveAll(List<ObHistRowLockEntity> entities) {
        // Passes the list to the repository in one call.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistRowLockEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId) {
        // Passes the snapshot id list and cluster id to the repository method of the same name and
        // returns its result unchanged.
        return repository.findBySnapshotIdInAndClusterIdEquals(snapshotIdList, clusterId);
    }
}
