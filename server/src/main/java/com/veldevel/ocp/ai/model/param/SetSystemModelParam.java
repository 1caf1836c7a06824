/*
 * Request that sets the system LLM, rerank and embedding models, with one optional model ID per
 * type.
 */
package com.veldevel.ocp.ai.model.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "设置系统模型请求")
public class SetSystemModelParam {

    /**
     * The IDs are boxed Longs, so an omitted field arrives as null, which differs from the
     * documented 0.
     */
    @Schema(description = "LLM 模型 ID，传 0 表示取消该类型的系统模型")
    private Long llmModelId;

    @Schema(description = "Rerank 模型ID，传 0 表示取消该类型的系统模型")
    private Long rerankModelId;

    @Schema(description = "Embedding 模型ID，传 0 表示取消该类型的系统模型")
    private Long embeddingModelId;
}
