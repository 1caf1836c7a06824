/*
 * JPA entity for rows of the ob_hist_rpc table, each holding RPC traffic counters for one tenant
 * on one server address within a cluster snapshot. Six columns form the composite primary key,
 * which the nested Key class mirrors. getKey copies those six values into a Key, and getGroupByKey
 * keeps only tenant and ip, so rows from many snapshots can be gathered under one key.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.common.util.MathUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Builder
@Table(name = "ob_hist_rpc")
@IdClass(ObHistRpcEntity.Key.class)
public class ObHistRpcEntity {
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
    @Column(name = "ob_tenant_id")
    private Long obTenantId;
    @Id
    @Column(name = "ip", nullable = false)
    private String ip;
    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;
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
    @Column(name = "net_delay_time_us")
    private Long netDelayTimeUs;

    public Key getKey() {
        return Key.builder().clusterName(clusterName).endIntervalTime(endIntervalTime).ip(ip).obClusterId(obClusterId)
                .snapshotId(snapshotId).obTenantId(obTenantId).build();
    }

    /**
     * The snapshot, cluster and time fields are dropped, so entries for one tenant and ip from
     * different snapshots compare equal as map keys.
     */
    public GroupByKey getGroupByKey() {
        return GroupByKey.builder().ip(ip).obTenantId(obTenantId).build();
    }

    /**
     * Checks all six counters together, so a nonzero delay or byte size counts as well as the
     * plain counts.
     */
    public boolean needRecord() {
        return MathUtils.hasAnyPositive(incomingSizeByte, incomingCount, outgoingCount, outgoingSizeByte,
                netDelayTimeUs, outgoingFailCount);
    }

    public Long getTotalSize() {
        // Both columns allow null, so a null size in either counts as zero.
        // For example, 100 + 50 gives 150.
        return (incomingSizeByte == null ? 0L : incomingSizeByte)
                + (outgoingSizeByte == null ? 0L : outgoingSizeByte);
    }

    @Builder
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Key implements Serializable {
        private static final long serialVersionUID = -301059066912541406L;
        private Long obClusterId;
        private String clusterName;
        private Long snapshotId;
        private Long obTenantId;
        private String ip;
        private Long endIntervalTime;
    }

    @Data
    @Builder
    public static final class GroupByKey implements Serializable {
        private static final long serialVersionUID = -439163633270785249L;
        private Long obTenantId;
        private String ip;
    }
}
