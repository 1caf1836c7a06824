/*
 * A knowledge entry row with its name, a KnowledgeStatus and the id of its embedding model;
 * document and chunk rows point to it by knowledgeId.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeEntity {

    private Long id;

    private String name;

    private KnowledgeStatus status;

    private Long embeddingModelId;
}
