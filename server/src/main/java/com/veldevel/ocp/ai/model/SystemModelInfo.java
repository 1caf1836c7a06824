/*
 * Groups the system's available LargeModel entries into three lists by role: chat, embedding and
 * rerank.
 */
package com.veldevel.ocp.ai.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "系统模型信息")
public class SystemModelInfo {
    /**
     * Each list stays null unless set, since neither the constructor nor the builder gives it a
     * default.
     */
    @Schema(description = "大语言模型")
    private List<LargeModel> llmModel;

    @Schema(description = "嵌入模型")
    private List<LargeModel> embeddingModel;

    @Schema(description = "Rerank 模型")
    private List<LargeModel> rerankModel;
}
