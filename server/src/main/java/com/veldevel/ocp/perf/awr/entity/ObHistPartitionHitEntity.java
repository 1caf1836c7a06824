/*
 * JPA entity for ob_hist_partition_hit, holding local, remote and distributed counts for one
 * tenant on one server IP at one snapshot interval. The key is six @Id columns, mirrored by the
 * nested Key class named in @IdClass, and the database fills the create and update times.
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

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_hist_partition_hit")
@IdClass(ObHistPartitionHitEntity.Key.class)
public class ObHistPartitionHitEntity {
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
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    /**
     * The three counts are nullable columns outside the key and can be missing from a row.
     */
    @Column(name = "local_count")
    private Long localCount;

    @Column(name = "remote_count")
    private Long remoteCount;

    @Column(name = "distribute_count")
    private Long distributeCount;

    /**
     * Marked not insertable and not updatable, so only the database sets these values.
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
        private static final long serialVersionUID = 1L;
        private Long obClusterId;
        private String clusterName;
        private Long snapshotId;
        private Long obTenantId;
        private String ip;
        private Long endIntervalTime;
    }
}
