/*
 * Lombok data holder for a document chunk: its knowledge and document ids, title and text content.
 */
package com.veldevel.ocp.ai.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocChunkInfo {

    private Long knowledgeId;

    private Long docId;

    private String title;

    private String content;
}
