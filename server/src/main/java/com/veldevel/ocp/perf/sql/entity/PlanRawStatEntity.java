/*
 * Binds PascalCase JSON keys to public fields through @JsonProperty, carrying each plan's identity
 * fields, including plan id and first load time, together with its hashes and its execution, CPU
 * and elapsed totals for the window. Lombok adds accessors, a builder and both constructors.
 */
package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stats of one plan over one collection window (monitordb ob_hist_plan_cache_stat_0).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlanRawStatEntity {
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
    @JsonProperty("PlanId")
    public Long planId;
    @JsonProperty("FirstLoadTime")
    public Long firstLoadTime;
    @JsonProperty("PlanHash")
    public Long planHash;
    @JsonProperty("PlanUnionHash")
    public String planUnionHash;
    /**
     * StartTimeUs and EndTimeUs bound the window that the executions, CPU and elapsed totals below
     * cover.
     */
    @JsonProperty("StartTimeUs")
    public Long startTimeUs;
    @JsonProperty("EndTimeUs")
    public Long endTimeUs;
    @JsonProperty("Executions")
    public Long executions;
    @JsonProperty("CpuTimeUs")
    public Long cpuTimeUs;
    @JsonProperty("ElapsedTimeUs")
    public Long elapsedTimeUs;
}
