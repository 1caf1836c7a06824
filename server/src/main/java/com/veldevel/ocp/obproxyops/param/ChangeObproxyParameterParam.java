/*
 * Parameter-change request that adds the previous and new values to the inherited
 * LevelObproxyParameterParam fields.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper = false makes equals and hashCode compare only these two fields.
 */
@EqualsAndHashCode(callSuper = false)
@Data
@Schema(description = "obproxy参数修改传参")
public class ChangeObproxyParameterParam extends LevelObproxyParameterParam {

    @Schema(description = "旧值")
    private String previousValue;

    /**
     * NotBlank rejects null, empty or whitespace-only values.
     */
    @Schema(description = "新值。必填")
    @NotBlank(message = "{error.obproxy.parameter.value.empty}")
    private String newValue;
}
