/*
 * CRUD access to IDC rows plus an exact-name lookup.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IdcRepository extends JpaRepository<IdcEntity, Long> {

    /**
     * Empty when no IDC has the name; several matches throw rather than pick one.
     */
    Optional<IdcEntity> findByName(String name);
}
