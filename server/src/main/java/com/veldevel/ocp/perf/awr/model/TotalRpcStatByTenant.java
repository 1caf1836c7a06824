/*
 * Holds the same RPC totals as the per-server model, keyed by tenant ID instead of server IP.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Generated equals and hashCode compare every field, so two rows for one tenant with different
 * counts are unequal.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TotalRpcStatByTenant {

    /**
     * Optional in the API document, unlike the counters below, so clients may receive it as null.
     */
    @Schema(description = "租户ID")
    private Long obTenantId;

    @Schema(required = true, description = "接收数")
    private Long incomingCount;

    @Schema(required = true, description = "接收大小")
    private Long incomingSizeByte;

    @Schema(required = true, description = "发送数")
    private Long outgoingCount;

    @Schema(required = true, description = "发送大小")
    private Long outgoingSizeByte;

    @Schema(required = true, description = "发送失败数")
    private Long failoverCount;

    @Schema(required = true, description = "网络延迟，单位us")
    private Long netDelayUs;
}
