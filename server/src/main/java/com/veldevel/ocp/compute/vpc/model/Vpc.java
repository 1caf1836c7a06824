/*
 * Lombok data model of a stored VPC, holding its identity, timestamps, endpoints and connection
 * mode, with Schema annotations feeding the OpenAPI description.
 */
package com.veldevel.ocp.compute.vpc.model;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor follows field declaration order, so inserting or moving a field shifts
 * every positional argument after it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Vpc {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "创建时间")
    private OffsetDateTime createTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updateTime;
    @Schema(description = "VPC名")
    private String name;
    @Schema(description = "VPC中OCP的地址")
    private String ocpUrl;
    @Schema(description = "VPC中config server的url地址")
    private String configServerUrl;
    @Schema(description = "VPC中monitordb的地址")
    private String monitorDbAddress;
    @Schema(description = "VPC中monitordb的端口号")
    private Integer monitorDbPort;
    @Schema(description = "连接方式，这里的连接方式在私有云环境下可能是proxy或direct，在其他环境下只可能是proxy或direct中的其中一种。")
    private ConnectionMode connectionMode;
    @Schema
    private String description;

    /**
     * Explicit null check keeps a missing port as null; passing the boxed null straight to
     * String.valueOf would pick the Object overload and return the text "null", while a port of
     * 3306 yields "3306".
     */
    public String getMonitorDbPortString() {
        return monitorDbPort == null ? null : String.valueOf(monitorDbPort);
    }
}
