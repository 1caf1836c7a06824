/*
 * Holds per-server RPC location-cache renewal counters, keyed by server IP, as a Lombok data
 * object with a builder and both constructors.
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
public class LocationCacheRpcStatByServer {
    @Schema(description = "server机器IP")
    private String ip;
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
