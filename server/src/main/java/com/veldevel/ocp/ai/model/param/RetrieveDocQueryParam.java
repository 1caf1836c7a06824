/*
 * Request body carrying the question text for a full-text document query.
 */
package com.veldevel.ocp.ai.model.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "普通对话, 全文查找")
public class RetrieveDocQueryParam {

    /**
     * Bean Validation rejects null or zero-length text, but text made only of spaces still passes.
     */
    @Schema(description = "问题内容")
    @NotEmpty
    private String content;
}
