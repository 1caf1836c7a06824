/*
 * Carries a new access address and port for an OBProxy cluster; neither field is validated, so
 * either may be null.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "更新 OBProxy 集群信息参数")
public class UpdateObproxyClusterParam {
    @Schema(description = "集群访问地址")
    private String address;

    @Schema(description = "集群访问地址端口")
    private Integer port;
}
