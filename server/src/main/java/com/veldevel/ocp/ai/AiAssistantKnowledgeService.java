/*
 * Declares knowledge operations: retrieving documents for a query parameter, downloading one
 * document of a knowledge base as a Spring Resource, and embedding system knowledge documents.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.RetrieveDocResult;
import com.veldevel.ocp.ai.model.param.RetrieveDocQueryParam;

import org.springframework.core.io.Resource;

public interface AiAssistantKnowledgeService {

    RetrieveDocResult retrieveDoc(RetrieveDocQueryParam param);

    Resource downloadKnowledgeDoc(Long knowledgeId, Long docId);

    void uploadAndEmbedSystemKnowledgeDoc();

}
