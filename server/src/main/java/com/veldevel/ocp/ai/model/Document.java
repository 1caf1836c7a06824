/*
 * Holds one knowledge-base document as a plain data object, with Lombok generating accessors,
 * equality, toString, both constructors and a builder.
 */
package com.veldevel.ocp.ai.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Schema(description = "知识库文档")
public class Document {
    /**
     * Ties the document to its owning knowledge base, while docId identifies the document itself.
     */
    @Schema(description = "文案所属的知识库ID")
    private Long knowledgeId;

    @Schema(description = "文档ID")
    private Long docId;

    @Schema(description = "文档标题")
    private String title;

    @Schema(description = "文档内容")
    private String content;
}
