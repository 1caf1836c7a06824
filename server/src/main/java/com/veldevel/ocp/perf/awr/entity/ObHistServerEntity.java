/*
 * Maps one row of table ob_hist_server to a JPA entity holding a server's address, zone, role,
 * status, service times, and CPU, memory and disk totals and assigned or used amounts. Lombok
 * generates accessors, equals and hashCode, both constructors and a builder, so instances are
 * filled through the builder or setters and then saved or loaded by JPA.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;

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

@Table(name = "ob_hist_server")
@Entity
@IdClass(ObHistServerKey.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ObHistServerEntity {

    @Id
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

    @Column(name = "ob_cluster_id", nullable = false)
    private Long obClusterId;

    @Column(name = "cluster_name", nullable = false)
    private String clusterName;

    @Id
    @Column(name = "server_id", nullable = false)
    private Long serverId;

    @Id
    @Column(name = "snapshot_id", nullable = false)
    private Long snapshotId;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    @Column(name = "ip", nullable = false)
    private String ip;

    @Column(name = "port", nullable = false)
    private Integer port;

    @Column(name = "zone_name", nullable = false)
    private String zoneName;

    @Column(name = "rootserver_type")
    private String rootServerRole;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Column(name = "inner_status", nullable = false)
    @Enumerated(EnumType.STRING)
    private ObServerInnerStatus status;

    @Column(name = "start_time", nullable = false)
    private OffsetDateTime startServiceTime;

    @Column(name = "stop_time", nullable = false)
    private OffsetDateTime lastOfflineTime;

    @Column(name = "total_cpu", nullable = false)
    private Double totalCpu;

    @Column(name = "cpu_assigned", nullable = false)
    private Double cpuAssigned;

    @Column(name = "total_memory", nullable = false)
    private Long totalMemoryByte;

    @Column(name = "memory_assigned", nullable = false)
    private Long memoryAssignedByte;

    @Column(name = "total_disk", nullable = false)
    private Long totalDiskByte;

    @Column(name = "disk_in_used", nullable = false)
    private Long diskInUsedByte;

    /**
     * JPA never writes this column or update_time, so their values come only from the database and
     * are read back when a row is loaded.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
