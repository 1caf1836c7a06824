/*
 * Declares lookup of tenant history rows by snapshot ids and cluster id, and batch saving; the
 * entity type comes from the sql.diag package.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;

import java.util.List;

public interface ObHistTenantAccess {

    List<ObHistTenantEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIdList, Long clusterId);

    void saveAll(List<ObHistTenantEntity> tenantEntityList);
}
