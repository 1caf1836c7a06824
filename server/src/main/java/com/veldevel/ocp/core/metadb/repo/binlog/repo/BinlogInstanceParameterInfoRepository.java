/*
 * Spring Data JPA repository for binlog instance parameter info entities, keyed by a Long id.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceParameterInfoEntity;

import org.springframework.data.jpa.repository.JpaRepository;

import org.springframework.stereotype.Repository;

/**
 * It declares no queries of its own, so every operation is inherited from JpaRepository.
 */
@Repository
public interface BinlogInstanceParameterInfoRepository extends JpaRepository<BinlogInstanceParameterInfoEntity, Long> {
}
