/*
 * Repository for tenant binlog services. Reads go by cluster, tenant, tenant list, or cluster plus
 * master instance name. Each write is a bulk JPQL statement keyed by tenantId that flushes first,
 * clears the persistence context afterwards and returns the row count.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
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
public interface ObTenantBinlogServiceRepository extends JpaRepository<ObTenantBinlogServiceEntity, Long> {

    List<ObTenantBinlogServiceEntity> findByBinlogClusterId(Long binlogClusterId);

    /**
     * Returns the services whose tenant id is in the list, in no set order.
     */
    @Query("select s from ObTenantBinlogServiceEntity s where s.tenantId in :tenantIds")
    List<ObTenantBinlogServiceEntity> findAllByTenantIds(@Param("tenantIds") List<Long> tenantIds);

    /**
     * Empty when the tenant has no service; more than one row for the tenant raises an error.
     */
    Optional<ObTenantBinlogServiceEntity> findByTenantId(Long tenantId);

    /**
     * Finds the service in the given cluster whose master instance has this name.
     */
    Optional<ObTenantBinlogServiceEntity> findByBinlogClusterIdAndBinlogInstanceName(Long binlogClusterId,
            String binlogInstanceName);

    /**
     * A JPQL bulk delete applies no JPA cascades, so instance and link rows are removed through
     * the deletes in their own repositories.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from ObTenantBinlogServiceEntity s where s.tenantId = :tenantId")
    int deleteByTenantId(@Param("tenantId") Long tenantId);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update ObTenantBinlogServiceEntity s set s.sysUserName = :value where s.tenantId = :tenantId")
    int updateSysUserName(@Param("tenantId") Long tenantId, @Param("value") String sysUserName);

    /**
     * Sets the master instance name for the tenant; nothing here ties the value to an existing
     * instance row.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update ObTenantBinlogServiceEntity s set s.binlogInstanceName = :value where s.tenantId = :tenantId")
    int updateInstanceName(@Param("tenantId") Long tenantId, @Param("value") String instanceName);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update ObTenantBinlogServiceEntity s set s.instanceInfoJson = :value where s.tenantId = :tenantId")
    int updateInstanceInfo(@Param("tenantId") Long tenantId, @Param("value") String instanceInfoJson);

    /**
     * Returns 0 when the tenant has no service row.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update ObTenantBinlogServiceEntity s set s.status = :status where s.tenantId = :tenantId")
    int updateStatus(@Param("tenantId") Long tenantId, @Param("status") TenantBinlogServiceStatus status);
}
