/*
 * Carries ranked per-SQL execution statistics with times in milliseconds. Lombok generates
 * accessors, equals/hashCode, both constructors and a builder exposed as SqlExecutionInfo.Builder.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class SqlExecutionInfo {
    @Schema(description = "SQL ID")
    public String sqlId;

    /**
     * totalValue and maxValue hold whichever item the ranking sorts on, so their meaning and unit
     * follow that item. Boxed types let any field stay null when unset.
     */
    @Schema(description = "排序项的累计值, 其中时间值的单位为：ms")
    public Double totalValue;

    @Schema(description = "排序项的最大值, 其中时间值的单位为：ms")
    public Double maxValue;

    @Schema(description = "总响应时间,单位:ms")
    public Double sumElapsedTime;

    @Schema(description = "执行次数")
    public Long executions;

    @Schema(description = "SQL首次出现时间")
    public OffsetDateTime firstPresentTime;

    @Schema(description = "SQL最后出现时间")
    public OffsetDateTime lastPresentTime;

    @Schema(description = "超时次数")
    public Long timeouts;
}
