/*
 * Request body for creating a VPC, carrying its name, OCP and config server URLs, monitor database
 * address and port, description, and three deprecated proxy and connection mode fields. Lombok
 * generates accessors, both constructors and a builder, and Jakarta validation rejects an empty
 * name or a null config server URL.
 */
package com.veldevel.ocp.compute.vpc.model;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@Builder
@NoArgsConstructor
public class CreateVpcRequest {
    /**
     * NotEmpty rejects both null and the empty string, while configServerUrl below is only checked
     * for null, so an empty URL passes validation.
     */
    @Schema(description = "VPC名")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String name;
    @Schema(description = "VPC中OCP的地址")
    private String ocpUrl;
    @Schema(description = "VPC中config server的url地址")
    @NotNull(message = "{error.common.field.value.not.null}")
    private String configServerUrl;
    @Schema(description = "VPC中monitordb的地址")
    private String monitorDbAddress;
    @Schema(description = "VPC中monitordb的端口号")
    private Integer monitorDbPort;
    @Schema(description = "VPC 描述信息")
    private String description;
    @Deprecated
    @Schema(description = "该vpc的 system ob proxy 地址，跨云环境和专有云环境为null，其他环境理论上都不为null")
    private String systemObProxyAddress;
    @Deprecated
    @Schema(description = "system ob proxy的端口号，跨云环境和专有云环境为null，其他环境理论上都不为null")
    private Integer systemObProxyPort;
    @Deprecated
    @Schema(description = "连接方式，这里的连接方式在私有云环境下可能是proxy或direct，公有云环境下只能是proxy，专有云和跨云只能是direct。")
    private ConnectionMode connectionMode;
}
