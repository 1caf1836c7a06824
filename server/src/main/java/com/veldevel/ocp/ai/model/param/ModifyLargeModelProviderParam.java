/*
 * Request body for changing a model provider's name, API key and description; Lombok generates its
 * accessors, builder and constructors.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@Data
@AllArgsConstructor
@Schema(description = "修改厂商请求参数")
public class ModifyLargeModelProviderParam {

    @Schema(description = "厂商名字")
    private String provider;

    /**
     * The key carries the MaskField marker from the shared JSON package.
     */
    @Schema(description = "厂商API KEY")
    @MaskField
    private String apiKey;

    @Schema(description = "厂商描述")
    private String description;
}
