/*
 * Repository for binlog clusters with a name lookup, a list of all ids, and two bulk JPQL updates
 * that each change a single column by id without loading the entity.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {

    Optional<BinlogClusterEntity> findByNameEquals(String name);

    @Query("select c.id from BinlogClusterEntity c")
    List<Long> findAllIds();

    /**
     * Returns the number of rows changed, 0 when no cluster has the id. It flushes pending changes
     * first and clears the persistence context afterwards, so entities loaded earlier in that
     * context are detached and must be read again to see the new status.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogClusterEntity c set c.status = :status where c.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") BinlogClusterStatus status);

    /**
     * Same flush, clear and row-count behavior as updateStatus, writing only the version column.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogClusterEntity c set c.version = :version where c.id = :id")
    int updateClusterVersion(@Param("id") Long id, @Param("version") String version);
}
