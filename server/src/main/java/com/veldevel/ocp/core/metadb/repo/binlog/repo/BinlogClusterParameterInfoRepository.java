/*
 * Spring Data repository for cluster parameter info rows with only the inherited CRUD, paging and
 * sorting methods.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterParameterInfoEntity;

import org.springframework.data.jpa.repository.JpaRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface BinlogClusterParameterInfoRepository extends JpaRepository<BinlogClusterParameterInfoEntity, Long> {
}
