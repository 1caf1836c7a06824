/*
 * Maps one row of the ob_hist_row_lock table: row-lock counts and wait time for one tenant in one
 * snapshot interval of a cluster. The four @Id fields together form the primary key, which JPA
 * carries as an ObHistRowLockKey, so their names and types must match that class.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@IdClass(ObHistRowLockKey.class)
@Table(name = "ob_hist_row_lock")
public class ObHistRowLockEntity {

    @Id
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    /**
     * Stored with every row but not part of the key, unlike clusterId.
     */
    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;

    @Column(name = "cluster_name", nullable = false)
    private String clusterName;

    @Id
    @Column(name = "snapshot_id", nullable = false)
    private Long snapshotId;

    @Id
    @Column(name = "ob_tenant_id", nullable = false)
    private Long obTenantId;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    @Column(name = "success_count", nullable = false)
    private Long successCount;

    @Column(name = "fail_count", nullable = false)
    private Long failCount;

    @Column(name = "wait_time", nullable = false)
    private Long waitTime;

    @Column(name = "timeout_count", nullable = false)
    private Long timeoutCount;

    /**
     * JPA never writes this field or updateTime, so their values come only from the database and
     * are read back on load.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

}
