/*
 * Carries one host's part of a batch port-occupancy check, pairing the host's id and IP with its
 * per-port results.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.model.compute.CheckPortOccupiedResult;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of batch check ports occupied of multiple hosts
 */
@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Builder
@Schema(description = "批量检查主机端口是否被占用")
public class CheckHostPortOccupiedResult {

    /**
     * Together with the IP, this id tells the host entries in a multi-host batch apart.
     */
    @Schema(description = "主机的id")
    private Long hostId;

    @Schema(description = "主机IP")
    private String hostIpAddress;

    /**
     * Each entry uses the nested CheckResult type of the executor's port-occupancy result.
     */
    @Schema(description = "检查结果")
    private List<CheckPortOccupiedResult.CheckResult> resultList;

}
