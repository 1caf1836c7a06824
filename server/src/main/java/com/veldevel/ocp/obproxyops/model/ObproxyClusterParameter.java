/*
 * Describes one OBProxy cluster parameter for a read-only API schema: its name, description,
 * reboot and visibility flags, its scope, and its list of values. The scope is made of the config
 * level, the VPC vid, vip and vport, and the cluster and tenant names. getValueString flattens the
 * values into one string, and getKey joins the name and scope fields into one identity string.
 */
package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.enums.VisibleLevel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
@JsonInclude
@Schema(description = "obproxy cluster parameter", accessMode = Schema.AccessMode.READ_ONLY)
public class ObproxyClusterParameter {

    @Schema(description = "参数名")
    private String name;

    @Schema(description = "说明")
    private String description;

    @Schema(description = "是否需要重启")
    private Boolean needReboot;

    @Schema(description = "可见级别")
    private VisibleLevel visibleLevel;

    @Schema(description = "是否只读")
    private boolean readonly;

    @Schema(description = "VPC的id信息，默认为-1，目前仅用在公有云场景")
    private Long vid;

    @Schema(description = "VPC的IP地址，根据vip可以唯一确定租户和集群，目前仅用在公有云场景")
    private String vip;

    @Schema(description = "VPC的端口号，目前仅用在公有云场景")
    private Integer vport;

    @Schema(description = "租户名，当配置为租户级别时有效")
    private String tenantName;

    @Schema(description = "集群名，当配置为租户和集群级别时有效")
    private String clusterName;

    @Schema(description = "配置项级别")
    private ConfigLevel configLevel;

    @Schema(description = "值的列表")
    private List<ObproxyParameterValue> values;

    public String getValueString() {
        String valueString;
        // A null or empty list gives an empty string.
        if (null == values || values.size() == 0) {
            valueString = "";
        } else if (values.size() == 1) {
            // A single entry returns its getValue() directly.
            valueString = values.get(0).getValue();
        } else {
            // Two or more entries are joined with commas using each entry's toString, not
            // getValue.
            valueString = values.stream()
                .map(ObproxyParameterValue::toString)
                .collect(Collectors.joining(","));
        }
        return valueString;
    }

    /**
     * Joins the fields with "|" in a fixed order, and null fields become "null". For example, name
     * "x" with every scope field null gives "x|null|null|null|null|null|null".
     */
    public String getKey() {
        return name
            + "|" + configLevel
            + "|" + vid
            + "|" + vip
            + "|" + vport
            + "|" + clusterName
            + "|" + tenantName;
    }
}
