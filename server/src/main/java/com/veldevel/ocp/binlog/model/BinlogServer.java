/*
 * Lombok-built data holder that describes one binlog server for the OpenAPI schema: its network
 * address, the cluster it belongs to, the host and location it runs on, and its status. It can be
 * built in one chain or filled field by field.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Binlog Server")
public class BinlogServer {

    @Schema(description = "Binlog Server ID")
    private Long id;

    @Schema(description = "Binlog Server IP")
    private String ip;

    @Schema(description = "Binlog Server Port")
    private Integer port;

    @Schema(description = "所属 Binlog 集群的 ID")
    private Long binlogClusterId;

    @Schema(description = "所属 Binlog 集群的名字")
    private String binlogClusterName;

    @Schema(description = "主机 ID")
    private Long hostId;

    @Schema(description = "主机名")
    private String hostName;

    @Schema(description = "主机类型")
    private String hostKind;

    @Schema(description = "机型")
    private String hostTypeName;

    @Schema(description = "机房")
    private String idcName;

    @Schema(description = "地域")
    private String regionName;

    @Schema(description = "状态")
    private BinlogServerStatus status;

    @Schema(description = "资源统计，仅供前端展示使用")
    @Dedicated(to = DedicatedTo.FRONTEND)
    private BinlogServerResourceStats resourceStats;
}
