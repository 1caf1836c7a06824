/*
 * JPA entity for ob_hist_cache, holding the get, hit and miss counts and the cache size for one
 * cache of one tenant on one server IP at one snapshot. Its identity is the seven @Id columns,
 * mirrored field for field by the nested Key class that @IdClass names. Lombok provides the
 * builder used to create rows and the accessors JPA uses to read them.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cache statistics per server, tenant and cache name at one snapshot.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_hist_cache")
@IdClass(ObHistCacheEntity.Key.class)
public class ObHistCacheEntity {
    @Id
    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;

    @Id
    @Column(name = "cluster_name", nullable = false)
    private String clusterName;

    @Id
    @Column(name = "snapshot_id", nullable = false)
    private Long snapshotId;

    @Id
    @Column(name = "ob_tenant_id", nullable = false)
    private Long obTenantId;

    @Id
    @Column(name = "ip", nullable = false)
    private String ip;

    @Id
    @Column(name = "cache_name", nullable = false)
    private String cacheName;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    /**
     * The counter columns are nullable and not part of the key, so a row can exist with missing
     * counts.
     */
    @Column(name = "get_count")
    private Long getCount;

    @Column(name = "hit_count")
    private Long hitCount;

    @Column(name = "miss_count")
    private Long missCount;

    @Column(name = "cache_size_byte")
    private Long cacheSizeByte;

    /**
     * insertable and updatable false keep JPA from writing these columns; their values come only
     * from the database, and an entity built in memory has them null until it is read back.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        /**
         * Fixed so serialized keys stay readable while the class is unchanged; the IdClass must be
         * Serializable.
         */
        private static final long serialVersionUID = 1L;
        private Long obClusterId;
        private String clusterName;
        private Long snapshotId;
        private Long obTenantId;
        private String ip;
        private String cacheName;
        private Long endIntervalTime;
    }
}
