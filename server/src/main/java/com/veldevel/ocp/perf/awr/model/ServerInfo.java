/*
 * Describes one server for the API layer as a Lombok bean with accessors, a builder and both
 * constructors. It holds the address, zone, root server role, status and start time, and CPU,
 * memory and disk totals beside the amounts in use.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerInfo {
    @Schema(description = "server IP")
    private String ip;
    @Schema(description = "server 端口")
    private Integer port;
    @Schema(description = "所属zone")
    private String zoneName;
    @Schema(description = "RootServer角色")
    private String rootServerRole;
    @Schema(description = "server状态")
    private String status;
    @Schema(description = "启动服务时间")
    private OffsetDateTime startServiceTime;
    /**
     * CPU counts are Double so they can hold non-integer values, unlike the byte counts below,
     * which are Long.
     */
    @Schema(description = "CPU总数")
    private Double totalCpu;
    @Schema(description = "已分配CPU")
    private Double cpuAssigned;
    @Schema(description = "内存总量,单位为字节")
    private Long totalMemoryByte;
    @Schema(description = "已分配内存,单位为字节")
    private Long memoryAssignedByte;
    @Schema(description = "磁盘总量,单位为字节")
    private Long totalDiskByte;
    @Schema(description = "已使用磁盘,单位为字节")
    private Long diskInUsedByte;
}
