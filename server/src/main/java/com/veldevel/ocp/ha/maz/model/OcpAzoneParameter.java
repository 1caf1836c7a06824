/*
 * API model of one key and value override of an azone, with its creation and change times; public
 * fields and Lombok accessors both reach the same state, and a builder and both constructors are
 * generated.
 */
package com.veldevel.ocp.ha.maz.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One config override of an azone; a sensitive value may be masked.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OcpAzoneParameter {

    @Schema(description = "Id")
    public Long id;

    @Schema(description = "创建时间")
    public OffsetDateTime createTime;

    @Schema(description = "修改时间")
    public OffsetDateTime updateTime;

    @Schema(description = "名称")
    public String key;

    @Schema(description = "配置的值")
    public String value;
}
