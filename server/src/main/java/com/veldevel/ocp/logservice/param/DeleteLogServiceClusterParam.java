/*
 * Request body for deleting a log service cluster, carrying only the force flag.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "删除日志服务集群参数")
public class DeleteLogServiceClusterParam {

    @Schema(description = "是否强制删除")
    private Boolean force = false;
}
