/*
 * Lombok request holder for a model provider: provider name, base URL, API key (flagged with
 * MaskField) and a description.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.common.json.MaskField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateProviderParam {

    private String provider;

    private String baseUrl;

    @MaskField
    private String apiKey;

    private String description;
}
