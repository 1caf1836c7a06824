/*
 * Read-only repository over ObClusterOverviewEntity, adding an id-only query.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {

    /**
     * Selects only the ids, in ascending order, without loading any entities.
     */
    @Query("SELECT c.id FROM ObClusterOverviewEntity c ORDER BY c.id")
    List<Long> findAllIds();
}
