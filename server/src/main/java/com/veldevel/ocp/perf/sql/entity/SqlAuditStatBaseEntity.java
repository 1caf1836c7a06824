package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Counters shared by the raw SQL stat rows (ob_hist_sql_audit_stat_0) and the snapshot stat rows
 * (ob_hist_sql_audit_stat). Times are microseconds; counters are sums over the row's window.
 */
@Data
@NoArgsConstructor
public abstract class SqlAuditStatBaseEntity {

    @JsonProperty("Executions")
    public Long exec;
    @JsonProperty("FailCount")
    public Long failCount;
    @JsonProperty("CpuTimeUs")
    public Long cpuTimeUs;
    @JsonProperty("MaxCpuTimeUs")
    public Long maxCpuTimeUs;
    @JsonProperty("ElapsedTimeUs")
    public Long elapsedTimeUs;
    @JsonProperty("MaxElapsedTimeUs")
    public Long maxElapsedTimeUs;
    @JsonProperty("DbTimeUs")
    public Long dbTimeUs;
    @JsonProperty("QueueTimeUs")
    public Long queueTimeUs;
    @JsonProperty("GetPlanTimeUs")
    public Long getPlanTimeUs;
    @JsonProperty("ExecuteTimeUs")
    public Long executeTimeUs;
    @JsonProperty("NetWaitTimeUs")
    public Long netWaitTimeUs;
    @JsonProperty("UserIoWaitTimeUs")
    public Long userIoWaitTimeUs;
    @JsonProperty("RowLockWaitTimeUs")
    public Long rowLockWaitTimeUs;
    @JsonProperty("TotalWaitTimeUs")
    public Long totalWaitTimeUs;
    @JsonProperty("AffectedRows")
    public Long affectedRows;
    @JsonProperty("ReturnRows")
    public Long returnRows;
    @JsonProperty("PartitionCount")
    public Long partitionCount;
    @JsonProperty("TableScans")
    public Long tableScans;
    @JsonProperty("DiskReads")
    public Long diskReads;
    @JsonProperty("RetryCount")
    public Long retryCount;
    @JsonProperty("MissPlans")
    public Long missPlans;
    @JsonProperty("InnerSqlCount")
    public Long innerSqlCount;
    @JsonProperty("FirstExecuteTime")
    public Long firstExecuteTime;
    @JsonProperty("LastExecuteTime")
    public Long lastExecuteTime;
    @JsonProperty("PlanId")
    public Long planId;
    @JsonProperty("FirstLoadTime")
    public Long firstLoadTime;
    @JsonProperty("UserName")
    public String userName;
    @JsonProperty("DbName")
    public String dbName;
    /**
     * Index of the batch window the row belongs to (start time divided by the batch size), set by
     * the batch queries only.
     */
    @JsonProperty("BatchTime")
    public Long batchTime;

    public abstract Long getStartTimeUs();

    public abstract void setStartTimeUs(Long startTimeUs);

    public abstract Long getEndTimeUs();

    public abstract void setEndTimeUs(Long endTimeUs);

    public abstract Long getObClusterId();

    public abstract String getClusterName();

    public abstract Long getObTenantId();

    public abstract Long getObServerId();

    public abstract Long getObDbId();

    public abstract String getSqlId();

    /**
     * Raw rows carry no max columns; the snapshot row overrides these with its own.
     */
    public Long getMaxAffectedRows() {
        return null;
    }

    public void setMaxAffectedRows(Long maxAffectedRows) {
    }

    public Long getMaxUserIoWaitTimeUs() {
        return null;
    }

    public void setMaxUserIoWaitTimeUs(Long maxUserIoWaitTimeUs) {
    }

    public Long getMaxDiskReads() {
        return null;
    }

    public void setMaxDiskReads(Long maxDiskReads) {
    }

    /**
     * Same SQL on the same server of one tenant and database; rows with equal keys are merged.
     */
    public SqlKey getSqlKey() {
        return new SqlKey(getObClusterId(), getClusterName(), getObTenantId(), getObServerId(), getObDbId(),
                getSqlId());
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class SqlKey {
        private Long obClusterId;
        private String clusterName;
        private Long obTenantId;
        private Long obServerId;
        private Long obDbId;
        private String sqlId;
    }
}
