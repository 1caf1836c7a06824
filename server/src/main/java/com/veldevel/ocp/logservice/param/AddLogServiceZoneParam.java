/*
 * Request body for adding one zone to a log service, giving the zone and region names and the host
 * IDs to place in it.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "新增日志服务 Zone 参数")
public class AddLogServiceZoneParam {

    @NotEmpty(message = "{error.ob.cluster.zone.name.empty}")
    @Schema(description = "Zone 名称")
    private String name;

    @NotEmpty
    @Schema(description = "Region 名称")
    private String regionName;

    @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
    @Schema(description = "主机 ID 列表")
    private List<Long> servers;

    /**
     * Architecture and package operating system have no constraint, so either may be null.
     */
    @Schema(description = "CPU 架构")
    private String architecture;

    @Schema(description = "软件包操作系统")
    private String packageOperatingSystem;
}
