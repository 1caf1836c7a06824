/*
 * JPA entity for rows of the ob_hist_replica table, holding data size, replica count and leader
 * count for each snapshot, server IP address and tenant. A row is identified by five @Id columns,
 * and the nested Key class mirrors them as @IdClass requires. getGroupByKey reduces a row to its
 * IP address and tenant, so rows from different snapshots and intervals can be grouped per server
 * and tenant.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "ob_hist_replica")
@Entity
@IdClass(ObHistReplicaEntity.Key.class)
public class ObHistReplicaEntity {

    @Id
    @Column(name = "cluster_id", nullable = false)
    Long clusterId;

    @Column(name = "ob_cluster_id", nullable = false)
    Long obClusterId;

    @Column(name = "cluster_name", nullable = false)
    String clusterName;

    @Id
    @Column(name = "snapshot_id")
    Long snapshotId;

    @Id
    @Column(name = "ip_address", nullable = false)
    String ipAddress;

    @Id
    @Column(name = "ob_tenant_id", nullable = false)
    Long obTenantId;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    Long endIntervalTime;

    @Column(name = "data_size", nullable = false)
    Long dataSize;

    @Column(name = "replica_count", nullable = false)
    Long replicaCount;
    @Column(name = "leader_count", nullable = false)
    Long leaderCount;

    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static final class Key implements Serializable {
        private static final long serialVersionUID = -4721538863186116328L;
        Long clusterId;
        Long snapshotId;
        String ipAddress;
        Long obTenantId;
        Long endIntervalTime;
    }

    /**
     * Builds a new key each call from only the IP address and tenant; its generated equals and
     * hashCode make it usable as a map key when grouping.
     */
    public ObHistReplicaEntity.GroupByKey getGroupByKey() {
        return ObHistReplicaEntity.GroupByKey.builder()
                .ipAddress(this.ipAddress)
                .obTenantId(this.obTenantId)
                .build();
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @Builder
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static final class GroupByKey implements Serializable {
        private static final long serialVersionUID = 1464847789067657203L;
        String ipAddress;
        Long obTenantId;
    }
}
