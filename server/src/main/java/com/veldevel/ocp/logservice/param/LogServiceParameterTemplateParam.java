/*
 * Request body describing a parameter template: a name that Bean Validation requires to be
 * non-blank, an optional description, and items reused from the template model.
 */
package com.veldevel.ocp.logservice.param;

import com.veldevel.ocp.logservice.model.LogServiceParameterTemplate;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "日志服务参数模板")
public class LogServiceParameterTemplateParam {

    @NotBlank
    @Schema(description = "模板名称")
    private String name;

    @Schema(description = "模板描述")
    private String description;

    /**
     * The list has no constraint, so it may be null or empty, and ParameterItem carries no
     * annotations, so item names and values go unchecked.
     */
    @Schema(description = "参数列表")
    private List<LogServiceParameterTemplate.ParameterItem> parameters;
}
