/*
 * Repository for links between tenant binlog services and obproxy clusters: list the services that
 * one obproxy cluster routes to, or drop every link of a service.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceObproxyClusterEntity;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObTenantBinlogServiceObproxyClusterRepository extends JpaRepository<ObTenantBinlogServiceObproxyClusterEntity, Long> {

    /**
     * Returns service ids rather than entities; empty when the obproxy cluster has no links.
     */
    @Query("select l.service.id from ObTenantBinlogServiceObproxyClusterEntity l "
            + "where l.obproxyClusterId = :obproxyClusterId")
    List<Long> listTenantBinlogServiceIdsByObproxyClusterId(@Param("obproxyClusterId") Long obproxyClusterId);

    /**
     * Removes all link rows of one service at once and returns how many were deleted.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from ObTenantBinlogServiceObproxyClusterEntity l where l.service.id = :serviceId")
    int deleteByServiceId(@Param("serviceId") Long serviceId);
}
