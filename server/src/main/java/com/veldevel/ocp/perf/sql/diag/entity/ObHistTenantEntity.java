/*
 * Maps rows of the ob_hist_tenant table, one tenant's record per snapshot in a cluster, identified
 * by four key columns declared through ObHistTenantKey. Lombok generates accessors, a builder and
 * both constructors.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Table(name = "ob_hist_tenant")
@Entity
@IdClass(ObHistTenantKey.class)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObHistTenantEntity {

    @Id
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    @Id
    @Column(name = "snapshot_id", nullable = false)
    private Long snapshotId;

    @Id
    @Column(name = "ob_tenant_id", nullable = false)
    private Long obTenantId;

    /**
     * Part of the key and held as a Long, not a time type, so callers must use the same encoding
     * when building keys.
     */
    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Stored as the constant's name, so renaming a TenantMode constant stops existing rows from
     * loading.
     */
    @Column(name = "mode", nullable = false)
    @Enumerated(EnumType.STRING)
    private TenantMode mode;

    @Column(name = "primary_zone", nullable = false)
    private String primaryZone;

    @Column(name = "locality", nullable = false)
    private String locality;

    @Column(name = "unit_config_str", nullable = false)
    private String unitConfigStr;

    @Column(name = "server_list", nullable = false)
    private String serverListStr;

    /**
     * Never written by JPA; the database fills these, so they stay null on a freshly built entity
     * until it is reloaded.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
