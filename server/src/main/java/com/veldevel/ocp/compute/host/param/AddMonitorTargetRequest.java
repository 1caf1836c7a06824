/*
 * Carries a request to register monitoring targets for one named service of a given type, with an
 * optional software package id and version. It also holds a non-empty list that pairs each host id
 * with that host's own string-keyed monitoring settings. Lombok supplies accessors, a builder and
 * both constructors.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddMonitorTargetRequest {

    @NotNull
    @Schema(description = "服务类型")
    private HostServiceType serviceType;

    @NotEmpty
    @Schema(description = "服务名称")
    private String serviceName;

    @Schema(description = "软件包 id")
    private Long softwarePackageId;

    @Schema(description = "软件包版本信息")
    private String version;

    @NotEmpty
    @Schema(description = "主机及监控信息列表")
    private List<HostMonitorInfo> hostMonitorInfos;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HostMonitorInfo {

        @NotNull
        @Schema(description = "主机 ID")
        private Long hostId;

        @NotEmpty
        @Schema(description = "监控信息")
        private Map<String, String> monitorInfo;
    }
}
