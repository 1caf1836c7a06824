/*
 * One stored performance-history cache row, keyed by cache type, cluster, tenant, name and cache
 * time, with the column mappings JPA uses to read and write it; Lombok supplies accessors, both
 * constructors and a builder.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObHistHourCacheEntity {

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Column(name = "cache_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private HourCacheType cacheType;

    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    @Column(name = "ob_tenant_id", nullable = false)
    private Long obTenantId;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "cache_time", nullable = false)
    private OffsetDateTime cacheTime;

    /**
     * The only mapped column that allows null; the payload is kept as plain text.
     */
    @Column(name = "value")
    private String value;

    /**
     * Left out of UPDATE statements, so the value from the first insert is kept.
     */
    @Column(name = "create_time", updatable = false)
    private OffsetDateTime createTime;

    /**
     * The names here are the exact strings the cache_type column holds.
     */
    public enum HourCacheType {
        OB_LATCH, TENANT_CONTEXT_MEMORY, SYSTEM_EVENT
    }
}
