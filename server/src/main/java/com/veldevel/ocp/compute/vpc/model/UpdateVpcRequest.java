/*
 * Lombok-generated holder for the values a VPC update request carries: the OCP, config server and
 * monitor database endpoints, the system proxy endpoint and the connection mode; Schema
 * annotations document each field for the OpenAPI description.
 */
package com.veldevel.ocp.compute.vpc.model;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering fields silently
 * changes its parameter order for every positional caller.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateVpcRequest {

    @Schema(description = "VPC中OCP的地址")
    private String ocpUrl;
    @Schema(description = "VPC中config server的url地址")
    private String configServerSiteUrl;
    @Schema(description = "VPC中monitordb的地址")
    private String monitorDbAddress;
    @Schema(description = "VPC中monitordb的端口号")
    private Integer monitorDbPort;
    @Schema(description = "该vpc的 system ob proxy 地址，跨云环境和专有云环境为null，其他环境理论上都不为null")
    private String systemObProxyAddress;
    @Schema(description = "system ob proxy的端口号，跨云环境和专有云环境为null，其他环境理论上都不为null")
    private Integer systemObProxyPort;
    @Schema(description = "连接方式，这里的连接方式在私有云环境下可能是proxy或direct，公有云环境下只能是proxy，专有云和跨云只能是direct。")
    private ConnectionMode connectionMode;
}
