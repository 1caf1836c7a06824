/*
 * Spring Data JPA repository for status entities keyed by Long, supporting specification queries
 * and lookups by one host id or a list of them.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemCheckerStatusRepository extends JpaRepository<SystemCheckerStatusEntity, Long>,
        JpaSpecificationExecutor<SystemCheckerStatusEntity> {

    /**
     * Throws if several rows share the host id.
     */
    Optional<SystemCheckerStatusEntity> findByHostId(Long hostId);

    List<SystemCheckerStatusEntity> findByHostIdIn(List<Long> hostIds);
}
