/*
 * Plain data class with no JPA annotations, so the table mapping lives outside it. One row holds,
 * for a tenant on a server IP at a snapshot, one wait event's id, name and class with its wait
 * count, timeout count and time waited.
 */
package com.veldevel.ocp.perf.awr.entity;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of ob_hist_system_event (MyBatis, ObHistSystemEventMapper): a tenant's wait event totals
 * over one snapshot interval.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObHistSystemEventEntity {
    private Long obClusterId;
    private String clusterName;
    private Long snapshotId;
    private Long obTenantId;
    private String ip;
    private Long eventId;
    private String eventName;
    private String waitClass;
    private Long totalWaits;
    private Long totalTimeouts;
    /**
     * Going by the field name, the time waited is in microseconds.
     */
    private Long timeWaitedUs;
    private Long endIntervalTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
