/*
 * Carries the IDs of the servers to stop. @NotEmpty makes bean validation reject a null or empty
 * list.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "批量停止日志服务 LN 节点参数")
public class StopLogServiceServerParam {

    @NotEmpty
    @Schema(description = "待停止的 Server ID 列表")
    private List<Long> serverIds;

}
