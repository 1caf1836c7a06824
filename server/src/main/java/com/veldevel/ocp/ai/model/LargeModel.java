/*
 * Lombok data holder describing one large model: id, name, model type, its system-model status and
 * the provider that serves it.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LargeModel {

    private Long id;

    private String name;

    private ModelType type;

    private SystemModelStatus systemModel;

    private LargeModelProvider provider;
}
