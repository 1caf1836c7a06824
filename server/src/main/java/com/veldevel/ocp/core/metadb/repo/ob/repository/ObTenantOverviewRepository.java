/*
 * Read-only repository over ObTenantOverview that adds id lists and a lookup by the metadb cluster
 * id.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ObTenantOverviewRepository extends JpaRepository<ObTenantOverview, Long> {

    @Query("SELECT t.id FROM ObTenantOverview t ORDER BY t.id")
    List<Long> findAllIds();

    /**
     * The ids of the tenants whose cluster_id is in the given collection, in ascending order.
     */
    @Query("SELECT t.id FROM ObTenantOverview t WHERE t.clusterId IN :clusterIds ORDER BY t.id")
    List<Long> findAllIdsByClusterIds(@Param("clusterIds") Collection<Long> clusterIds);

    /**
     * Derived query on the clusterId field, which maps to cluster_id. It returns an empty list
     * when no tenant matches.
     */
    List<ObTenantOverview> findByClusterId(Long clusterId);
}
