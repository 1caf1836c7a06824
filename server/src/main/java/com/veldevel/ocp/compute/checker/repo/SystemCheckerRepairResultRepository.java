/*
 * Spring Data JPA repository for repair-result entities, with queries derived from method names
 * that filter by record id, repaired flag and check item.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairResultEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemCheckerRepairResultRepository extends JpaRepository<SystemCheckerRepairResultEntity, Long> {

    List<SystemCheckerRepairResultEntity> findAllByRecordId(Long recordId);

    int countByRecordIdAndRepaired(Long recordId, boolean repaired);

    /**
     * Returns null when no row matches.
     */
    SystemCheckerRepairResultEntity findByRecordIdAndCheckItem(Long recordId, String checkItem);
}
