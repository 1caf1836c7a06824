/*
 * Request body naming the hosts to stop monitoring for one service, checked by Jakarta Bean
 * Validation; Lombok generates accessors, a builder and both constructors.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoveMonitorTargetRequest {

    /**
     * Null or an empty list fails with this message key; duplicate IDs are not rejected here.
     */
    @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
    @Schema(description = "主机 ID 列表")
    private List<Long> hostIds;

    @NotNull
    @Schema(description = "服务类型")
    private HostServiceType serviceType;

    @NotEmpty
    @Schema(description = "服务名称")
    private String serviceName;
}
