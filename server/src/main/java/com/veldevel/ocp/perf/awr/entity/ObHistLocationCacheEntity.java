/*
 * JPA entity for rows of the ob_hist_location_cache table, with a composite primary key of six
 * columns that is mirrored field for field by the nested Key class through @IdClass. Each row
 * carries three nullable counters, and needRecord passes them to MathUtils.hasAnyPositive.
 * GroupByKey is a separate value pair of tenant and ip.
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
@Builder
@Table(name = "ob_hist_location_cache")
@Entity
@IdClass(ObHistLocationCacheEntity.Key.class)
@NoArgsConstructor
@AllArgsConstructor
public class ObHistLocationCacheEntity {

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
     * The three counter columns allow null, and needRecord receives whatever they hold, null
     * included.
     */
    @Column(name = "rpc_renew_count")
    private Long rpcRenewCount;

    @Column(name = "renew_count")
    private Long renewCount;

    @Column(name = "rpc_renew_fail_count")
    private Long rpcRenewFailCount;

    /**
     * JPA never writes these two columns, so their values only come from reads.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Decides from the three counters only; the keys and timestamps play no part.
     */
    public boolean needRecord() {
        return MathUtils.hasAnyPositive(renewCount, rpcRenewFailCount, rpcRenewCount);
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        /**
         * Changing this value breaks deserialization of keys serialized before the change.
         */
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
