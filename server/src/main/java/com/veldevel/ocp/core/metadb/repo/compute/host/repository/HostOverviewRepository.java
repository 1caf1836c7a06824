/*
 * Read access to the lightweight host view, including a query for all host ids.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface HostOverviewRepository extends JpaRepository<HostOverviewEntity, Long> {

    /**
     * Ids in ascending order, empty when no host exists; no other column is read.
     */
    @Query("select h.id from HostOverviewEntity h order by h.id")
    List<Long> findAllIds();
}
