/*
 * Spring Data JPA repository offering only the inherited CRUD and paging operations for record
 * entities keyed by Long.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRecordEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SystemCheckerRecordRepository extends JpaRepository<SystemCheckerRecordEntity, Long> {

}
