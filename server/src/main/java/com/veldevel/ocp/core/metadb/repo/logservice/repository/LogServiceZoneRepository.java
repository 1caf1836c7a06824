/*
 * Reads and changes log_service_zone rows by cluster id and zone name, and updates status singly
 * or in batch. Each write is one statement that flushes first and clears the persistence context
 * afterward, so zones and clusters loaded earlier must be read again.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LogServiceZoneRepository extends JpaRepository<LogServiceZoneEntity, Long> {

    /**
     * The name is matched only within the given cluster.
     */
    Optional<LogServiceZoneEntity> findByClusterIdAndName(Long clusterId, String name);

    /**
     * Deletes the zone row only, because bulk deletes run no cascades; its servers go through
     * LogServiceServerRepository.deleteByZoneId.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from LogServiceZoneEntity z where z.clusterId = :clusterId and z.name = :name")
    int deleteByClusterIdAndName(@Param("clusterId") Long clusterId, @Param("name") String name);

    /**
     * LogServiceServerRepository.deleteByClusterId finds servers through these zone rows, so it
     * must run before this delete.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from LogServiceZoneEntity z where z.clusterId = :clusterId")
    int deleteByClusterId(@Param("clusterId") Long clusterId);

    /**
     * Returns 1 when the zone exists and 0 when it does not.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceZoneEntity z set z.status = :status where z.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") LogServiceZoneStatus status);

    /**
     * Sets the same status on every listed zone in one statement; ids with no row are skipped.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceZoneEntity z set z.status = :status where z.id in :ids")
    int batchUpdateStatus(@Param("ids") List<Long> ids, @Param("status") LogServiceZoneStatus status);
}
