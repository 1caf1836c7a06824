/*
 * Reads tenant snapshot rows for a list of snapshot ids within one cluster id, taking no cluster
 * name, and saves a list of them in one call.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;

import java.util.List;

public interface ObHistTenantAccess {
    List<ObHistTenantEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIds,
                                                                         Long obClusterId);

    void saveAll(List<ObHistTenantEntity> entityList);
}
