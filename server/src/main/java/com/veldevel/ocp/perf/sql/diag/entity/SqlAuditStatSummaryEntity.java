/*
 * Carries one set of summed and peak SQL audit statistics, mapped to and from JSON under the
 * capitalized key named in each annotation.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, equals, hashCode, both constructors and a builder, so field order
 * here fixes the all-args constructor's parameter order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SqlAuditStatSummaryEntity {

    /**
     * Boxed Long fields stay null when a JSON key is absent, telling missing data apart from zero.
     */
    @JsonProperty("CpuTimeUs")
    private Long cpuTimeUs;

    @JsonProperty("MaxCpuTimeUs")
    private Long maxCpuTimeUs;

    @JsonProperty("SqlCount")
    private Long sqlCount;

    /**
     * The JSON key is "Executions", not the field name.
     */
    @JsonProperty("Executions")
    private Long execs;

    @JsonProperty("AffectedRows")
    private Long affectedRows;

    @JsonProperty("ReturnRows")
    private Long returnRows;

    @JsonProperty("ElapsedTimeUs")
    private Long elapsedTimeUs;

    @JsonProperty("MaxElapsedTimeUs")
    private Long maxElapsedTimeUs;

    @JsonProperty("TotalWaitTimeUs")
    private Long totalWaitTimeUs;

    @JsonProperty("RowCacheHit")
    private Long rowCacheHit;

    @JsonProperty("BloomFilterCacheHit")
    private Long bloomFilterCacheHit;

    @JsonProperty("BlockCacheHit")
    private Long blockCacheHit;

    @JsonProperty("BlockIndexCacheHit")
    private Long blockIndexCacheHit;

    @JsonProperty("DiskReads")
    private Long diskReads;
}
