/*
 * Saves and looks up tenant history rows by delegating both interface methods to the tenant JPA
 * repository, which is keyed by a composite key type.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistTenantAccess;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistTenantRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the JPA repository.
 */
@Service
public class ObHistTenantDbAccessImpl implements ObHistTenantAccess {

    @Autowired
    private ObHistTenantRepository repository;

    @Override
    public void saveAll(List<ObHistTenantEntity> entities) {
        repository.saveAll(entities);
    }

    @Override
    public List<ObHistTenantEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId) {
        // Spring Data derives the query from the method name: snapshot id in the list and cluster
        // id equal to the argument.
        return repository.findBySnapshotIdInAndClusterIdEquals(snapshotIdList, clusterId);
    }
}
