/*
 * Holds the same location-cache renewal counters as the per-server model, but keyed by tenant ID
 * instead of server IP, with Lombok accessors and a builder.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LocationCacheRpcStatByTenant {
    @Schema(description = "OB端租户ID")
    private Long obTenantId;
    /**
     * The counts are boxed Long, so unset values stay null, not zero.
     */
    @Schema(description = "RPC刷新缓存次数")
    private Long rpcRenewCount;
    @Schema(description = "刷新缓存总次数")
    private Long totalRenewCount;
    @Schema(description = "RPC刷新缓存失败次数")
    private Long rpcRenewFailCount;
}
