/*
 * Request body for adding servers to a log service in batch, with the host IDs grouped by the zone
 * they join.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "批量新增日志服务 LN 节点参数")
public class AddLogServiceServerParam {

    @Valid
    @NotEmpty
    @Schema(description = "每个 Zone 的新增 Server 信息")
    private List<ZoneServerSpec> zones;

    @Data
    public static class ZoneServerSpec {
        @NotEmpty
        @Schema(description = "所属 Zone 名称")
        private String zoneName;

        @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
        @Schema(description = "主机 ID 列表")
        private List<Long> servers;
    }
}
