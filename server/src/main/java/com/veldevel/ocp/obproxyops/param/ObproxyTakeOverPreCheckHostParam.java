/*
 * Describes one host for an OBProxy take-over pre-check; Lombok generates the accessors and Bean
 * Validation enforces the annotations.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(description = "接管obproxy预检查的主机参数")
public class ObproxyTakeOverPreCheckHostParam {

    /**
     * Only the host ID and SQL port are required; each braced message is a resource key that is
     * looked up when validation fails.
     */
    @NotNull(message = "{error.obproxy.host.id.empty}")
    @Schema(description = "主机ID")
    private Long hostId;

    @NotNull(message = "{error.obproxy.server.sql.port.empty}")
    @Schema(description = "obproxy的sql端口")
    private Integer sqlPort;

    @Schema(description = "obproxy的exporter端口")
    private Integer exporterPort;

    @Schema(description = "obproxy的rpc端口")
    private Integer rpcPort;

    @MaskField
    @Schema(description = "proxysys 密码")
    private String proxysysPasswd;

}
