/*
 * Holds row-lock counters for one cluster-side tenant: lock requests, waits, timeouts and total
 * wait time in milliseconds, built through Lombok's builder or constructors.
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
public class RowLockStat {

    @Schema(description = "OB集群端保存的租户ID")
    private Long obTenantId;

    @Schema(description = "申请次数")
    private Long lockTimes;

    @Schema(description = "等待次数")
    private Long waitTimes;

    @Schema(description = "超时次数")
    private Long timeoutTimes;

    @Schema(description = "等待时间，单位ms")
    private Long waitTimeMillis;

}
