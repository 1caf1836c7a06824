/*
 * Request body for removing servers from a log service in batch by server ID; a null or empty list
 * fails validation.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "批量删除日志服务 LN 节点参数")
public class DeleteLogServiceServerParam {

    @NotEmpty
    @Schema(description = "待删除的 Server ID 列表")
    private List<Long> serverIds;
}
