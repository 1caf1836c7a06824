/*
 * Spring Data JPA repository exposing only the inherited CRUD and paging operations for
 * repair-plan entities with Long ids.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairPlanEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemCheckerRepairPlanRepository extends JpaRepository<SystemCheckerRepairPlanEntity, Long> {

}
