/*
 * Identifies one OBProxy parameter by name and scope: config level, VPC id, address and port,
 * cluster, and tenant. The defaults describe a global item with no VPC.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(description = "obproxy层级参数传参")
public class LevelObproxyParameterParam {
    @Schema(description = "参数名")
    @NotBlank(message = "{error.obproxy.parameter.value.empty}")
    private String name;

    @Schema(description = "VPC的id信息，默认为-1，目前仅用在公有云场景")
    private Long vid = -1L;

    @Schema(description = "VPC的IP地址，根据vip可以唯一确定租户和集群，目前仅用在公有云场景")
    private String vip = "";

    @Schema(description = "VPC的端口号，默认为0，目前仅用在公有云场景")
    private Integer vport = 0;

    @Schema(description = "租户名，当配置为租户级别时有效")
    private String tenantName = "";

    @Schema(description = "集群名，当配置为租户和集群级别时有效")
    private String clusterName = "";

    @Schema(description = "配置项级别。默认 GLOBAL 级别。当修改其他级别参数时，需要指定除 newValue 外的字段")
    private ConfigLevel configLevel = ConfigLevel.LEVEL_GLOBAL;

    /**
     * Joins the scope fields with '|' in a fixed order. With the defaults this gives
     * name|level|-1||0||, so the empty vip, cluster and tenant leave adjacent separators, and a
     * null field appears as the text null.
     */
    public String getKey() {
        return name + "|" + configLevel + "|" + vid + "|" + vip +
                "|" + vport + "|" + clusterName + "|" + tenantName;
    }
}
