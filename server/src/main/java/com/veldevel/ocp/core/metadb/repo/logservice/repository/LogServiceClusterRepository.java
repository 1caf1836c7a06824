/*
 * Spring Data repository for LogServiceClusterEntity, with a derived lookup by name, specification
 * queries and three bulk JPQL statements. Each bulk statement flushes pending changes first and
 * clears the persistence context afterward. Entities held before the call are then detached and
 * may be stale, so read them again. Each statement runs in the caller's transaction, or in a new
 * one if none is open.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long>,
        JpaSpecificationExecutor<LogServiceClusterEntity> {

    /**
     * Empty when no cluster has the name; more than one match makes Spring Data throw instead of
     * picking one.
     */
    Optional<LogServiceClusterEntity> findByName(String name);

    /**
     * Returns the number of rows changed, 0 when no cluster has the id.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceClusterEntity c set c.status = :status where c.id = :id")
    int updateStatus(@Param("id") Long id, @Param("status") LogServiceClusterStatus status);

    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("update LogServiceClusterEntity c set c.credentialId = :credentialId where c.id = :id")
    int updateCredentialId(@Param("id") Long id, @Param("credentialId") Long credentialId);

    /**
     * Deletes only the cluster row, because bulk JPQL runs no cascades; the zone and server rows
     * need their own repositories' deleteByClusterId.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Transactional
    @Query("delete from LogServiceClusterEntity c where c.id = :clusterId")
    int deleteByClusterId(@Param("clusterId") Long clusterId);
}
