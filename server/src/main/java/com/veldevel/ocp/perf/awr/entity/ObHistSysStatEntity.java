/*
 * JPA entity for one row of ob_hist_sysstat, holding per-second figures for one named statistic of
 * one tenant within one snapshot. getGroupByKey reduces a row to its tenant and statistic pair.
 * add folds another row with that pair into this one: it sums the totals and counts, keeps the
 * earliest start value, the latest end value, and the extreme values together with their times.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "ob_hist_sysstat")
@IdClass(ObHistSysStatKey.class)
public class ObHistSysStatEntity {

    @Id
    @Column(name = "cluster_id", nullable = false)
    private Long clusterId;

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
    @Column(name = "name", nullable = false)
    private String statName;

    @Id
    @Column(name = "end_interval_time", nullable = false)
    private Long endIntervalTime;

    @Column(name = "ip_address")
    private String ipAddress;

    @Column(name = "start_value_ps", nullable = false)
    private Double startValuePerSecond;

    @Column(name = "end_value_ps", nullable = false)
    private Double endValuePerSecond;

    @Column(name = "max_value_ps", nullable = false)
    private Double maxValuePerSecond;

    @Column(name = "min_value_ps", nullable = false)
    private Double minValuePerSecond;

    @Column(name = "max_value_ps_first_occurred", nullable = false)
    private Long timeOfMaxValuePerSecond;

    @Column(name = "min_value_ps_first_occurred", nullable = false)
    private Long timeOfMinValuePerSecond;

    @Column(name = "count", nullable = false)
    private Long count;

    @Column(name = "total_value", nullable = false)
    private Double totalValue;

    @Column(name = "median_value", nullable = false)
    private Double medianValue;

    /**
     * Both timestamps are filled by the database, since JPA never writes them, and add compares
     * them to choose the start and end values.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * The key leaves out cluster, snapshot and end time, so rows from different snapshots of the
     * same tenant and statistic share a key.
     */
    public GroupByKey getGroupByKey() {
        return GroupByKey.builder().obTenantId(obTenantId).statName(statName).build();
    }

    // Merges another record of the same tenant and statistic into this one.
    public void add(ObHistSysStatEntity other) {
        // The statistic name is compared ignoring case, and a mismatch throws
        // IllegalArgumentException naming both rows.
        Validate.isTrue(StringUtils.equalsIgnoreCase(statName, other.statName)
                && (obTenantId.equals(other.obTenantId)),
                "Invalid sysStat, this is %s, other is %s",
                this.toString(), other.toString());

        totalValue += other.totalValue;
        count += other.count;

        // Double.MIN_VALUE marks an unset start; otherwise the earlier-created row wins, e.g. this
        // created at t=5 and other at t=3 gives 5>3, so other's start is taken.
        if (startValuePerSecond.equals(Double.MIN_VALUE) || createTime.compareTo(other.createTime) > 0) {
            startValuePerSecond = other.startValuePerSecond;
            createTime = other.createTime;
        }

        // The end value follows the row with the later update time.
        if (endValuePerSecond.equals(Double.MIN_VALUE) || updateTime.compareTo(other.updateTime) < 0) {
            endValuePerSecond = other.endValuePerSecond;
            updateTime = other.updateTime;
        }

        if (maxValuePerSecond.equals(Double.MIN_VALUE) || maxValuePerSecond.compareTo(other.maxValuePerSecond) < 0) {
            maxValuePerSecond = other.maxValuePerSecond;
            timeOfMaxValuePerSecond = other.timeOfMaxValuePerSecond;
        }

        // Double.MAX_VALUE marks an unset minimum, mirroring the MIN_VALUE marker used for the
        // maximum.
        if (minValuePerSecond.equals(Double.MAX_VALUE) || minValuePerSecond.compareTo(other.minValuePerSecond) > 0) {
            minValuePerSecond = other.minValuePerSecond;
            timeOfMinValuePerSecond = other.timeOfMinValuePerSecond;
        }
    }

    @Data
    @Builder
    public static final class GroupByKey implements Serializable {

        private static final long serialVersionUID = -4721538863186116328L;

        private Long obTenantId;

        private String statName;

    }

}
