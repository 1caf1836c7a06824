/*
 * Repository for binlog instances. Reads find instances by tenant service, by cluster, or by
 * cluster plus instance name. Each write is one bulk JPQL statement that flushes pending changes
 * first, runs in a transaction, clears the persistence context afterwards and returns the number
 * of rows affected, so instance entities held from before the call are detached.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BinlogInstanceRepository extends JpaRepository<BinlogInstanceEntity, Long> {

    /**
     * Returns the service's instances in ascending id order.
     */
    @Query("select i from BinlogInstanceEntity i where i.obTenantBinlogService.id = :serviceId order by i.id")
    List<BinlogInstanceEntity> findAllByServiceId(@Param("serviceId") Long serviceId);

    /**
     * Derived query through the binlogCluster link's id, with no ordering.
     */
    List<BinlogInstanceEntity> findAllByBinlogClusterId(Long binlogClusterId);

    /**
     * Empty when nothing matches; if the cluster and name pair matches more than one row, an error
     * is raised.
     */
    @Query("select i from BinlogInstanceEntity i where i.binlogCluster.id = :clusterId and i.instanceName = :name")
    Optional<BinlogInstanceEntity> findByBinlogClusterIdAndAndInstanceName(@Param("clusterId") Long binlogClusterId,
            @Param("name") String instanceName);

    /**
     * Bulk delete by cluster and name that bypasses JPA cascades and entity callbacks; returns 0
     * when no row matches.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from BinlogInstanceEntity i where i.binlogCluster.id = :clusterId and i.instanceName = :name")
    int deleteByBinlogClusterIdAndInstanceName(@Param("clusterId") Long binlogClusterId,
            @Param("name") String instanceName);

    /**
     * Removes every instance of one tenant service in a single statement.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from BinlogInstanceEntity i where i.obTenantBinlogService.id = :serviceId")
    int deleteByObTenantBinlogServiceId(@Param("serviceId") Long serviceId);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogInstanceEntity i set i.ip = :ip where i.id = :id")
    int updateIp(@Param("id") Long id, @Param("ip") String ip);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogInstanceEntity i set i.status = :status where i.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") TenantBinlogServiceStatus status);

    /**
     * Matches on name and cluster instead of id, so every matching row gets the status. Unlike the
     * other name lookups, its parameters put the name before the cluster id.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogInstanceEntity i set i.status = :status "
            + "where i.instanceName = :name and i.binlogCluster.id = :clusterId")
    int updateStatusByBinlogInstanceName(@Param("name") String instanceName, @Param("clusterId") Long binlogClusterId,
            @Param("status") TenantBinlogServiceStatus status);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogInstanceEntity i set i.role = :role where i.id = :id")
    int updateRole(@Param("id") Long id, @Param("role") BinlogInstanceRole role);

    /**
     * Stores the string as given; nothing here checks that it parses as BinlogInstanceInfo.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update BinlogInstanceEntity i set i.binlogInstanceInfoJson = :info where i.id = :id")
    int updateInstanceInfo(@Param("id") Long id, @Param("info") String instanceInfoJson);
}
