/*
 * Flat figures of one cluster for the dashboard, filled through the Lombok builder or setters. It
 * holds the cluster-info fields plus every count that the OasClusterStat*Stat slices carry
 * separately: SQL, new SQL, transaction, session and outline counts.
 */
package com.veldevel.ocp.perf.oas.model;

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
public class OasClusterStat {
    private Long clusterId;
    private Long obClusterId;
    private String obVersion;
    private String clusterName;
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
