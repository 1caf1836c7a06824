/*
 * Spring Data access to cache rows by their composite key, plus a bulk purge of expired entries
 * limited to one namespace.
 */
package com.veldevel.ocp.core.metadb.repo.cache;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CacheRepository extends JpaRepository<CacheEntity, CacheId> {

    /**
     * Derived query comparing the whole embedded id; empty when no row has both the namespace and
     * the identifier.
     */
    Optional<CacheEntity> findByIdIs(CacheId id);

    /** Deletes the entries of the namespace that expired before the time. */
    @Modifying
    @Transactional
    @Query("DELETE FROM CacheEntity c WHERE c.id.namespace = :namespace AND c.expiredTime < :now")
    int deleteCache(@Param("namespace") String namespace, @Param("now") OffsetDateTime now);
}
