/*
 * Gives JPA access to tenant history rows keyed by a composite key; the one added finder is a
 * Spring Data query derived from its name.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistTenantKey;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObHistTenantRepository extends JpaRepository<ObHistTenantEntity, ObHistTenantKey> {
    List<ObHistTenantEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotId, Long clusterId);
}
