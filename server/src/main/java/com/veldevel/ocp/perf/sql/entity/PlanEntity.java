/*
 * Binds PascalCase JSON keys to public camelCase fields through @JsonProperty; Lombok also exposes
 * the fields through getters, setters, a builder and both constructors. Plan hash is numeric while
 * plan union hash is carried as a string, and executions, CPU and elapsed totals ride along with
 * each plan row.
 */
package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A plan in a server's plan cache (monitordb ob_hist_plan_cache_plan). A plan is identified by
 * server, plan id and first load time; times are microseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlanEntity {
    /**
     * Jackson binds by the annotated names, so renaming a field keeps its JSON key, but changing
     * an annotation stops that key from binding to the field.
     */
    @JsonProperty("Seq")
    public Long seq;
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
    @JsonProperty("PlanHash")
    public Long planHash;
    @JsonProperty("PlanUnionHash")
    public String planUnionHash;
    @JsonProperty("Type")
    public Integer type;
    @JsonProperty("FirstLoadTime")
    public Long firstLoadTime;
    @JsonProperty("OutlineData")
    public String outlineData;
    @JsonProperty("Executions")
    public Long executions;
    @JsonProperty("CpuTimeUs")
    public Long cpuTimeUs;
    @JsonProperty("ElapsedTimeUs")
    public Long elapsedTimeUs;
    @JsonProperty("CollectTime")
    public Long collectTime;
}
