/*
 * Maps one cache row to a JPA entity keyed by a namespace and identifier pair, holding the cached
 * text with its status, a numeric timestamp and two expiry times.
 */
package com.veldevel.ocp.core.metadb.repo.cache;

import java.time.OffsetDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import com.veldevel.ocp.core.cache.constanst.CacheStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A value cached in the metadb (table metadb_cache), shared by every node. */
@Data
@NoArgsConstructor
@Entity
@Table(name = "metadb_cache")
public class CacheEntity {

    @EmbeddedId
    private CacheId id;

    @Column(name = "value")
    private String value;

    /**
     * Stored as the constant's name, so renaming a CacheStatus constant leaves rows already
     * written unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private CacheStatus status;

    @Column(name = "timestamp")
    private Long timestamp;

    /**
     * CacheRepository.deleteCache compares this with the given time; a null expiry never passes
     * that less-than test, so such a row survives the purge.
     */
    @Column(name = "expired_time")
    private OffsetDateTime expiredTime;

    @Column(name = "refresh_expired_time")
    private OffsetDateTime refreshExpiredTime;
}
