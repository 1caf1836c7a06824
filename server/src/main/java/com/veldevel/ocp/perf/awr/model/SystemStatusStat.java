/*
 * Holds one aggregated workload statistic for a reporting window: a cumulative total, the
 * per-second rate at the start and the end, the minimum, maximum and average rates, and when each
 * extreme occurred. Lombok generates the accessors, the constructors and a builder.
 */
package com.veldevel.ocp.perf.awr.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonInclude
public class SystemStatusStat {

    @Schema(description = "OB端记录的租户ID")
    private Long obTenantId;

    @Schema(description = "负载的范围")
    private ItemScope scope;

    @Schema(required = true, description = "负载属性名")
    private String statName;

    @Schema(required = true, description = "累计值")
    private Double totalValue;

    @Schema(required = true, description = "开始时刻的每秒值")
    private Double startValuePerSecond;

    @Schema(required = true, description = "结束时刻的每秒值")
    private Double endValuePerSecond;

    @Schema(required = true, description = "最大的每秒值")
    private Double maxValuePerSecond;

    @Schema(required = true, description = "最小的每秒值")
    private Double minValuePerSecond;

    /**
     * This is a Long time value, not a date object; nothing in this class fixes its unit.
     */
    @Schema(required = true, description = "最大每秒值的发生时间")
    private Long timeOfMaxValuePerSecond;

    @Schema(required = true, description = "最小每秒值的发生时间")
    private Long timeOfMinValuePerSecond;

    @Schema(required = true, description = "平均每秒值")
    private Double avgValuePerSecond;
}
