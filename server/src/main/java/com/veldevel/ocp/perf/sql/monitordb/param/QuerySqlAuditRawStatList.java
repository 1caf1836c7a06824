package com.veldevel.ocp.perf.sql.monitordb.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of raw SQL stat rows (ob_hist_sql_audit_stat_0). Null filters match everything; the *Us, execPs, count and ratio fields are lower limits of the per-execution averages (totals for counters); times in microseconds; timeout in microseconds.
 */
@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditRawStatList {
    public Integer level;
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public List<Long> obServerIdList;
    public Long obDbId;
    public String dbName;
    public String sqlId;
    public List<String> sqlIds;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long cpuTimeUs;
    public Long maxCpuTimeUs;
    public Long elapsedTimeUs;
    public Double execPs;
    public Long tableScans;
    public Long affectedRows;
    public Long logicalReads;
    public Long retryCount;
    public Double retryCountRatio;
    public Long maxRetryCount;
    public Long rpcCount;
    public Double cpuTimePercent;
    public List<String> sqlTypes;
    public Long duration;
    public Long batchSize;
    public Long batchTime;
    public Long partitionCount;
    public Long limit;
    public boolean dynamicSql;
    public Integer timeout;
}
