/*
 * Lombok request holder for adding models: the provider settings, one model type, and a list of
 * model names sharing both.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.ModelType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateLargeModelParam {

    private CreateProviderParam provider;

    private ModelType type;

    private List<String> names;
}
