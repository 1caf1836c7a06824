/*
 * One parameter key with its default, its ConfigType, an update time and a value for each zone,
 * built through Lombok builders and accessors and returned page by page by
 * listAzoneParameterGroups.
 */
package com.veldevel.ocp.ha.maz.model;

import com.veldevel.ocp.ha.maz.constants.ConfigType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OcpAzoneParameterGroup {

    @Schema(description = "名称")
    public String key;

    @Schema(description = "描述")
    public String description;

    @Schema(description = "描述")
    public String defaultValue;

    /**
     * Each element ties one zone's id and name to its own value for this key.
     */
    @Schema(description = "所有")
    public List<Config> values;

    @Schema(description = "配置的类型")
    public ConfigType type;

    @Schema(description = "修改时间")
    public OffsetDateTime updateTime;

    /**
     * Has no builder, so it is created through the all-args constructor in field order: azoneId,
     * azoneName, value.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static final class Config {
        @Schema(description = "可用区的Id")
        public Long azoneId;

        @Schema(description = "可用区的名称")
        public String azoneName;

        @Schema(description = "配置的值")
        public String value;
    }
}
