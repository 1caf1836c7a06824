/*
 * Request body for a single log service parameter, checked by Bean Validation.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "日志服务参数")
public class LogServiceParameterParam {

    /**
     * The name must contain at least one non-whitespace character.
     */
    @NotBlank
    @Schema(description = "参数名")
    private String name;

    /**
     * The value must be present but may be empty or blank, unlike the name.
     */
    @NotNull
    @Schema(description = "参数值")
    private String value;
}
