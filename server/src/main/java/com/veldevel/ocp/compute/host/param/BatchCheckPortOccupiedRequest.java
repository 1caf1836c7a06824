/*
 * Request body naming hosts and ports for an occupation check. Jakarta Validation rejects either
 * list when it is null or empty. Lombok generates accessors, a builder and both constructors.
 */
package com.veldevel.ocp.compute.host.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "批量检查主机端口是否被占用")
public class BatchCheckPortOccupiedRequest {
    @Schema(description = "主机列表")
    @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
    List<Long> hostIdList;

    @Schema(description = "端口列表")
    @NotEmpty(message = "{error.common.ports.empty}")
    List<Integer> portList;
}
