/*
 * Reads and changes log_service_server rows: lookups by host id, or by cluster through the zone,
 * plus bulk deletes and status and flag updates. Each write runs as a single statement that
 * flushes pending changes first and clears the persistence context afterward. Server, zone and
 * cluster entities loaded before the call become detached, so fetch them again.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LogServiceServerRepository extends JpaRepository<LogServiceServerEntity, Long> {

    /**
     * Expects at most one server per host; a second match throws.
     */
    Optional<LogServiceServerEntity> findByHostId(Long hostId);

    /**
     * Servers of every zone of the cluster (servers reach their cluster only through the zone).
     */
    @Query("select s from LogServiceServerEntity s where s.zone.clusterId = :clusterId order by s.id")
    List<LogServiceServerEntity> findAllByClusterId(@Param("clusterId") Long clusterId);

    /**
     * Returns the number of deleted rows; entities already loaded in zone.servers lists are not
     * updated, hence the clear.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from LogServiceServerEntity s where s.zone.id = :zoneId")
    int deleteByZoneId(@Param("zoneId") Long zoneId);

    /**
     * Plain SQL finds the servers through the cluster's zone ids in log_service_zone. It must run
     * before the cluster's zones are deleted, or the subquery finds no zones and the servers stay.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query(value = "DELETE FROM log_service_server WHERE zone_id IN "
            + "(SELECT id FROM log_service_zone WHERE cluster_id = :clusterId)", nativeQuery = true)
    int deleteByClusterId(@Param("clusterId") Long clusterId);

    /**
     * Returns 1 when the server exists and 0 when it does not.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceServerEntity s set s.status = :status where s.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") LogServiceServerStatus status);

    /**
     * Sets one status on every listed id in one statement and returns the number of rows matched;
     * ids with no row are skipped.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceServerEntity s set s.status = :status where s.id in :ids")
    int batchUpdateStatus(@Param("ids") List<Long> ids, @Param("status") LogServiceServerStatus status);

    /**
     * Matches on ip and svrPort, not id, so every row with that pair gets the flag, and the return
     * value tells how many there were.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceServerEntity s set s.isLm = :isLm where s.ip = :ip and s.svrPort = :svrPort")
    int updateLmLeaderByIpAndSvrPort(@Param("ip") String ip, @Param("svrPort") int svrPort,
            @Param("isLm") boolean isLm);
}
