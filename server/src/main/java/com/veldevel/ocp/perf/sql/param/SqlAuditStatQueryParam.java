package com.veldevel.ocp.perf.sql.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of SQL-audit snapshot rows (ob_hist_sql_audit_stat) or of the raw rows a snapshot is built
 * from. Null filters match everything; times are microseconds, timeout too.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditStatQueryParam {
    @JsonProperty("ObClusterId")
    public Long obClusterId;
    @JsonProperty("ClusterName")
    public String clusterName;
    @JsonProperty("ObTenantId")
    public Long obTenantId;
    @JsonProperty("ObServerId")
    public Long obServerId;
    @JsonProperty("ObDbId")
    public Long obDbId;
    @JsonProperty("SqlId")
    public String sqlId;
    @JsonProperty("SnapshotId")
    public String snapshotId;
    @JsonProperty("StartTimeUs")
    public Long startTimeUs;
    @JsonProperty("EndTimeUs")
    public Long endTimeUs;
    @JsonProperty("Timeout")
    public Integer timeout;
}
