/*
 * Spring Data repository for arbitration service rows, adding one query that returns every row's
 * id in ascending order without loading the entities.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ArbitrationServiceRepository extends JpaRepository<ArbitrationServiceEntity, Long> {

    @Query("SELECT a.id FROM ArbitrationServiceEntity a ORDER BY a.id")
    List<Long> findAllIds();
}
