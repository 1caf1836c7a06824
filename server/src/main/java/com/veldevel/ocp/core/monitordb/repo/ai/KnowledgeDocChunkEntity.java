/*
 * A chunk row of a knowledge document, pointing to its knowledge entry by knowledgeId, its
 * document by docId and a model by modelId.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeDocChunkEntity {

    private Long id;

    private Long knowledgeId;

    private Long docId;

    private Long modelId;
}
