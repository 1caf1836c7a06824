/*
 * Lombok data holder for a large model: its id, a provider id, its name, its model type and its
 * system-model status, with generated accessors, builder and constructors.
 */
package com.veldevel.ocp.core.metadb.repo.aiassistant.entity;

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
public class LargeModelEntity {

    private Long id;

    private Long providerId;

    private String name;

    private ModelType type;

    private SystemModelStatus systemModel;
}
