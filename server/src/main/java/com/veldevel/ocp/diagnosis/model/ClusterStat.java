/*
 * Flat record of every figure of one cluster; the ClusterStat*Stat slice classes each carry the
 * shared cluster fields plus one group of these counts.
 */
package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL, transaction, session and outline figures of one cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterStat {
    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
    private ObClusterType clusterType;
    /**
     * Counts are boxed Long, so a figure that was not filled in stays null, which is not the same
     * as zero.
     */
    private Long slowSqlCount;
    private Long anomalySqlCount;
    private Long highRiskSqlCount;
    private Long newSqlCount;
    private Long longTransactionCount;
    private Long pendingTransactionCount;
    private Long sessionCount;
    private Long activeSessionCount;
    private Long deadLockCount;
    private Long optimizedCount;
    private OffsetDateTime queryStartTime;
}
