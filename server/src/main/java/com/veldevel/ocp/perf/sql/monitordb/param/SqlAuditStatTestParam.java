/*
 * Lombok holder that carries two snapshot ids alongside a time range, plus clusterId beside
 * obClusterId, an orderBy string and a limit. Unlike the other query holders in this package it
 * has no timeout.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL-audit snapshot rows between two snapshots.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditStatTestParam {
    public Long clusterId;
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long startSnapshotId;
    public Long endSnapshotId;
    public Long startTimeUs;
    public Long endTimeUs;
    public String orderBy;
    public Long limit;
}
