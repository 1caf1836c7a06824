/*
 * Wraps the chunk list returned by a full-text retrieval.
 */
package com.veldevel.ocp.ai.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Schema(description = "全文检索结果")
public class RetrieveDocResult {

    /**
     * Starts null, not empty, when built without chunks.
     */
    @Schema(description = "文档分片列表")
    private List<DocChunkInfo> chunks;
}
