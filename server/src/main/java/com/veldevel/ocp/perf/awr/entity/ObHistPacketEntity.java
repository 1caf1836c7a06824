/*
 * JPA entity for ob_hist_packet, holding RPC incoming and outgoing counts, byte sizes, and
 * outgoing failure and timeout counts for one packet code of one tenant on one server IP over a
 * snapshot interval. The nested Key mirrors the seven @Id fields for @IdClass, and GroupByKey is a
 * separate value type with a smaller set of fields. Lombok provides the builders and accessors.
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
 * RPC packet counters per server, tenant and packet code (pcode) over one snapshot interval.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_hist_packet")
@IdClass(ObHistPacketEntity.Key.class)
public class ObHistPacketEntity {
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
    @Column(name = "packet_code", nullable = false)
    private Long packetCode;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    /**
     * The packet name is stored next to the code but is not part of the key, so the code alone
     * identifies the packet within a row's key.
     */
    @Column(name = "packet_name")
    private String packetName;

    @Column(name = "incoming_count")
    private Long incomingCount;

    @Column(name = "incoming_size_byte")
    private Long incomingSizeByte;

    @Column(name = "outgoing_count")
    private Long outgoingCount;

    @Column(name = "outgoing_size_byte")
    private Long outgoingSizeByte;

    @Column(name = "outgoing_fail_count")
    private Long outgoingFailCount;

    @Column(name = "outgoing_timeout_count")
    private Long outgoingTimeoutCount;

    /**
     * The database fills these columns; JPA neither inserts nor updates them, so they are null on
     * entities that have not been read back.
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
        private Long packetCode;
        private Long endIntervalTime;
    }

    /**
     * Holds only tenant, IP, packet code and packet name, so its Lombok equals/hashCode treat rows
     * that differ only in cluster, snapshot or interval time as equal when this is used as a map
     * or grouping key.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static final class GroupByKey implements Serializable {
        private static final long serialVersionUID = 1L;
        private Long obTenantId;
        private String ip;
        private Long packetCode;
        private String packetName;
    }
}
