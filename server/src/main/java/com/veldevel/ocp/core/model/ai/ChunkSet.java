/*
 * A knowledge document together with its chunk entities, so the two travel as one value; Lombok
 * supplies builder, accessors and both constructors.
 */
package com.veldevel.ocp.core.model.ai;

import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChunkSet {

    private KnowledgeDocEntity doc;

    private List<KnowledgeDocChunkEntity> chunks;
}
