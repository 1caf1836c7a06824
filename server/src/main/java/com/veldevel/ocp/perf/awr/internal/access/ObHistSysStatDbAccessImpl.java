/*
 * Saves and looks up system statistic history rows in the monitor database; both interface methods
 * delegate straight to the Spring-injected JPA repository with no added logic.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistSysStatAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistSysStatRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistSysStatDbAccessImpl implements ObHistSysStatAccess {

    @Autowired
    private ObHistSysStatRepository repository;

    @Override
    public void saveAll(List<ObHistSysStatEntity> entities) {
        // Whatever the repository's saveAll does with existing keys applies unchanged, since
        // nothing is checked or merged beforehand.
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistSysStatEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId) {
        return repository.findBySnapshotIdInAndClusterIdEquals(snapshotIdList, clusterId);
    }
}
