/*
 * Declares persistence access for knowledge bases, their documents, document chunks and
 * components, including status updates, embedding results and two searches over chunks. Vector
 * search is limited to given knowledge ids, while full-text search takes only the query and a
 * result limit.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.ai.model.DocDetail;
import com.veldevel.ocp.core.constant.ai.KnowledgeStatus;
import com.veldevel.ocp.core.model.ai.ChunkSet;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeComponentEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocChunkEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeDocEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.KnowledgeEntity;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface AiKnowledgeDaoManager {

    List<KnowledgeEntity> listSystemKnowledge();

    KnowledgeEntity findKnowledgeByName(String name);

    KnowledgeEntity getOrCreateSystemKnowledge(String docType);

    Set<String> listDocPathByKnowledgeId(Long knowledgeId);

    List<KnowledgeDocEntity> listKnowledgeDocsByIds(Collection<Long> docIds);

    List<KnowledgeDocEntity> batchCreateKnowledgeDocs(Long knowledgeId, List<DocDetail> docDetails);

    void updateKnowledgeStatus(Long knowledgeId, KnowledgeStatus status);

    List<KnowledgeEntity> listSystemKnowledgeByStatusIn(List<KnowledgeStatus> statusList);

    /**
     * Lists chunks of one knowledge base, filtered by a model id to exclude.
     */
    List<KnowledgeDocChunkEntity> listDocChunkByKnowledgeIdAndModelIdNot(Long knowledgeId, Long modelId);

    List<KnowledgeEntity> listAllKnowledge();

    List<KnowledgeComponentEntity> listAllComponents();

    /**
     * Writes documents and chunks together for one model id, taking the chunk data as ChunkSet
     * groups.
     */
    void batchUpdateDocAndChunks(Long modelId, List<ChunkSet> chunkSets);

    void updateKnowledgeStatusEmbeded(Long knowledgeId, Long embeddingModelId);

    KnowledgeDocEntity nullSafeGetKnowledgeDoc(Long docId);

    List<KnowledgeDocEntity> listDocumentsByIdIn(Collection<Long> ids);

    /**
     * topK limits the number of chunks returned.
     */
    List<KnowledgeDocChunkEntity> vectorSearch(List<Long> knowledgeIds, String query, Integer topK);

    List<KnowledgeDocChunkEntity> fulltextSearch(String query, Integer topK);

}
