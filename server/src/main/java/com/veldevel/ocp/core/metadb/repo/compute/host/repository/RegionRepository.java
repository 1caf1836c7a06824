/*
 * CRUD access to regions with lookups by exact name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RegionRepository extends JpaRepository<RegionEntity, Long> {

    Optional<RegionEntity> findByName(String name);

    /**
     * Names with no region simply contribute no element.
     */
    List<RegionEntity> findByNameIn(List<String> names);

    /**
     * Checks existence without loading the row.
     */
    boolean existsByName(String name);
}
