/*
 * JPA entity for rows of the ob_hist_clog table, holding RPC counts and RPC success time per
 * cluster, snapshot, tenant, server ip and interval end. Six @Id columns form a composite key,
 * mirrored by the nested Key class that @IdClass requires. needRecord tests whether a row carries
 * any positive metric, and GroupByKey narrows identity to tenant and ip.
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
import lombok.Setter;

@Data
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "ob_hist_clog")
@Entity
@IdClass(ObHistClogEntity.Key.class)
public class ObHistClogEntity {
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

    @Column(name = "rpc_success_time_us")
    private Long rpcSuccessTimeUs;

    @Column(name = "rpc_success_count")
    private Long rpcSuccessCount;

    @Column(name = "rpc_count")
    private Long rpcCount;

    /**
     * Not insertable or updatable, so JPA writes never set these timestamps; their values come
     * only from the database.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Delegates to MathUtils.hasAnyPositive over the three metric fields.
     */
    public boolean needRecord() {
        return MathUtils.hasAnyPositive(rpcCount, rpcSuccessCount, rpcSuccessTimeUs);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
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
