/*
 * Repository for binlog servers, with lookups by host and by a set of clusters and bulk status
 * writes, one of them conditional on the current status.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BinlogServerRepository extends JpaRepository<BinlogServerEntity, Long> {

    /**
     * Expects at most one server per host; more than one match raises an error.
     */
    Optional<BinlogServerEntity> findByHostId(Long hostId);

    /**
     * Host ids of servers in any of the given clusters; a host that appears in several rows is
     * returned once per row.
     */
    @Query("select s.hostId from BinlogServerEntity s where s.cluster.id in :clusterIds")
    List<Long> findAllHostIdByClusterIds(@Param("clusterIds") List<Long> clusterIds);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogServerEntity s set s.status = :status where s.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") BinlogServerStatus status);

    /**
     * Changes the status only while it still equals oldStatus, returning 1 on success and 0
     * otherwise, so it can guard a state change against a concurrent one. Example: with oldStatus
     * STOPPING and the row already at STARTING, nothing is written and 0 comes back.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogServerEntity s set s.status = :newStatus where s.id = :id and s.status = :oldStatus")
    int compareAndUpdateStatus(@Param("id") Long id, @Param("newStatus") BinlogServerStatus newStatus,
            @Param("oldStatus") BinlogServerStatus oldStatus);

    /**
     * Deletes all servers of a cluster in one statement, skipping entity callbacks and cascades.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from BinlogServerEntity s where s.cluster.id = :clusterId")
    int deleteByClusterId(@Param("clusterId") Long clusterId);
}
