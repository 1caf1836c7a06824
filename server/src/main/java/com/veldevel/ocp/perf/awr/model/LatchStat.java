/*
 * Holds one latch's counters for either a tenant or the whole cluster as a Lombok data object with
 * accessors, equality and a builder, plus Swagger schema text describing each field.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LatchStat {
    @Schema(description = "OB集群端保存的租户ID")
    private Long obTenantId;
    @Schema(description = "latch统计的范围（租户或集群）")
    private ItemScope scope;
    @Schema(description = "latch的名字")
    private String latchName;
    /**
     * Every counter is a boxed Long, so an unset count stays null rather than zero and readers
     * must check for null.
     */
    @Schema(description = "get的次数")
    private Long getCount;
    @Schema(description = "miss的次数")
    private Long missCount;
    @Schema(description = "sleep的次数")
    private Long sleepCount;
    @Schema(description = "spin get的次数")
    private Long spinGetCount;
    @Schema(description = "immediate get的次数")
    private Long immediateGetCount;
    @Schema(description = "immediate miss的次数")
    private Long immediateMissCount;
}
