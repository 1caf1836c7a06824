/*
 * Repository for per-version compatibility rows: find the row for a binlog version, then overwrite
 * its JSON by id.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogObCompatibilityInfoEntity;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BinlogObCompatibilityInfoRepository extends JpaRepository<BinlogObCompatibilityInfoEntity, Long> {

    /**
     * Empty when the version has no row; more than one row for a version raises an error.
     */
    Optional<BinlogObCompatibilityInfoEntity> findByBinlogVersion(String binlogVersion);

    /**
     * Bulk update by id that flushes first, clears the persistence context afterwards and returns
     * the number of rows changed.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogObCompatibilityInfoEntity c set c.versionCompatibleJson = :json where c.id = :id")
    int updateVersionCompatibleJson(@Param("id") Long id, @Param("json") String versionCompatibleJson);
}
