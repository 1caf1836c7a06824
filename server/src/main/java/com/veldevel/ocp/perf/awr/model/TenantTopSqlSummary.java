/*
 * Holds one tenant's totals summed over all of its SQL statements. The four time totals are
 * Double, and the six read, row and execution counts are Long. Lombok generates accessors, equals,
 * hashCode, toString, both constructors and a builder, and every field is a boxed type, so any
 * total can be null when it is not set.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder relies on the all-args constructor, and the no-args constructor lets the object be
 * created empty and filled in through its setters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TenantTopSqlSummary {

    @Schema(description = "租户的Id")
    public Long obTenantId;

    @Schema(description = "所有SQL的总计响应时间")
    public Double totalElapsedTime;

    @Schema(description = "所有SQL的总计CPU时间")
    public Double totalCpuTime;

    @Schema(description = "所有SQL的总计IO等待时间")
    public Double totalUserIoWaitTime;

    @Schema(description = "所有SQL的总计网络等待时间")
    public Double totalNetWaitTime;

    @Schema(description = "所有SQL的总计逻辑读时间")
    public Long totalLogicalReads;

    @Schema(description = "所有SQL的总计物理读时间")
    public Long totalPhysicalReads;

    @Schema(description = "所有SQL的总计执行次数")
    public Long totalExecutions;

    @Schema(description = "所有SQL的总计更新行数")
    public Long totalAffectedRows;

    @Schema(description = "所有SQL的总计远程执行次数")
    public Long totalRemoteExecutions;

    @Schema(description = "所有SQL的总计分布式执行次数")
    public Long totalDistributeExecutions;

}
