/*
 * Looks up host reservations through derived queries, each returning a possibly empty list, and
 * rewrites versions in bulk.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {

    List<HostServiceEntity> findByHostId(Long hostId);

    List<HostServiceEntity> findByHostIdAndType(Long hostId, HostServiceType type);

    List<HostServiceEntity> findByTypeAndName(HostServiceType type, String name);

    List<HostServiceEntity> findBySoftwarePackageId(Long softwarePackageId);

    /**
     * Bulk update outside the persistence context: entities already loaded keep their old version
     * until reloaded. Returns the count of rows changed, zero for a host without reservations.
     */
    @Modifying
    @Transactional
    @Query("update HostServiceEntity s set s.version = :version where s.hostId = :hostId")
    int updateVersionByHostId(@Param("hostId") Long hostId, @Param("version") String version);
}
