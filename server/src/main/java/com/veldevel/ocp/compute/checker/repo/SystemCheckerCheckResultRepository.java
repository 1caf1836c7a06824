/*
 * Spring Data JPA repository for check-result entities keyed by Long ids, adding specification
 * queries and record-id lookups derived from method names.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerCheckResultEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemCheckerCheckResultRepository extends JpaRepository<SystemCheckerCheckResultEntity, Long>,
        JpaSpecificationExecutor<SystemCheckerCheckResultEntity> {

    /**
     * Throws when several rows share the record id; findAllByRecordId returns them all instead.
     */
    Optional<SystemCheckerCheckResultEntity> findByRecordId(Long recordId);

    List<SystemCheckerCheckResultEntity> findAllByRecordId(Long recordId);

}
