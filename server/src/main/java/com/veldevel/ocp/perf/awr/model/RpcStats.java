/*
 * Groups RPC statistics into nine lists, one per packet category and per tenant or server
 * dimension, as a plain data holder whose field descriptions feed the OpenAPI schema.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all list fields; each list
 * starts as null rather than empty until a setter fills it.
 */
@Data
public class RpcStats {
    @Schema(description = "整体RPC包的统计，以tenant为统计维度")
    private List<TotalRpcStatByTenant> totalRpcStatByTenantList;

    @Schema(description = "整体RPC包的统计，以server为统计维度")
    private List<TotalRpcStatByServer> totalRpcStatByServerList;

    /**
     * Nothing in this class caps this list at ten entries.
     */
    @Schema(description = "按照包代码聚合的top 10 rpc")
    private List<PcodeRpcStat> pcodeRpcStatList;

    @Schema(description = "Clog rpc 包的统计, 以server统计维度")
    private List<ClogRpcStatByServer> clogRpcStatByServerList;

    @Schema(description = "Clog rpc 包的统计, 以tenant统计维度")
    private List<ClogRpcStatByTenant> clogRpcStatByTenantList;

    @Schema(description = "全局时钟服务 RPC 统计信息, 以tenant统计维度")
    private List<GtsRpcStatByTenant> gtsRpcStatByTenantList;

    @Schema(description = "全局时钟服务 RPC 统计信息, 以server统计维度")
    private List<GtsRpcStatByServer> gtsRpcStatByServerList;

    @Schema(description = "Location Cache RPC统计信息, 以server统计维度")
    private List<LocationCacheRpcStatByServer> locationCacheRpcStatByServerList;

    @Schema(description = "Location Cache RPC统计信息, 以tenant统计维度")
    private List<LocationCacheRpcStatByTenant> locationCacheRpcStatByTenantList;
}
