/*
 * Saves and looks up server history rows in the monitor database, handing each interface call
 * unchanged to the Spring-injected JPA repository.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistServerAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistServerEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistServerRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistServerDbAccessImpl implements ObHistServerAccess {

    @Autowired
    private ObHistServerRepository repository;

    @Override
    public void saveAll(List<ObHistServerEntity> entities) {
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistServerEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId) {
        // Arguments reach the repository in the same order, snapshot id list first and cluster id
        // second; no filtering or sorting happens here.
        return repository.findBySnapshotIdInAndClusterIdEquals(snapshotIdList, clusterId);
    }
}
