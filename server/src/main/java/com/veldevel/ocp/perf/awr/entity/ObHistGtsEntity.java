/*
 * Maps one row of the ob_hist_gts table, an RPC count for a cluster, snapshot, tenant, server ip
 * and interval end, as a JPA entity. Its six-column composite key is mirrored by the nested Key
 * class, needRecord decides from the count whether a row is worth keeping, and GroupByKey holds
 * only tenant id and ip.
 */
package com.veldevel.ocp.perf.awr.entity;

import com.veldevel.ocp.common.util.MathUtils;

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
@AllArgsConstructor
@NoArgsConstructor

@Builder
@Entity
@IdClass(ObHistGtsEntity.Key.class)
@Table(name = "ob_hist_gts")
public class ObHistGtsEntity {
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

    @Column(name = "rpc_count")
    private Long rpcCount;

    /**
     * Both timestamps are left out of INSERT and UPDATE statements, so their values only come from
     * what the database stores.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Delegates to MathUtils.hasAnyPositive with rpcCount, which can be null because its column is
     * nullable.
     */
    public boolean needRecord() {
        return MathUtils.hasAnyPositive(rpcCount);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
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
