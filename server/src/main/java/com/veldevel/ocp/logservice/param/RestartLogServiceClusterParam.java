/*
 * Carries the restart mode and an optional list of zone names for a log service cluster restart.
 * The mode is ROLLING unless the caller sets another value.
 */
package com.veldevel.ocp.logservice.param;

import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "重启日志服务集群参数")
public class RestartLogServiceClusterParam {

    @Schema(description = "重启模式")
    private RestartMode restartMode = RestartMode.ROLLING;

    @Schema(description = "Zone 名称列表，为空表示重启全集群")
    private List<String> zoneNames;

}
