/*
 * Declares persistence access for chat sessions and their question-answer records, keyed by user,
 * session and record ids.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionEntity;
import com.veldevel.ocp.core.monitordb.repo.ai.ChatSessionQaEntity;

import java.util.List;

public interface AiChatSessionDaoManager {

    ChatSessionEntity getRecentSession(Long userId);

    /**
     * maxCount bounds how many sessions are returned.
     */
    List<ChatSessionEntity> listRecentChatSessions(Long userId, Integer maxCount);

    ChatSessionEntity nullSafeGetChatSession(Long sessionId);

    ChatSessionEntity saveSession(ChatSessionEntity session);

    ChatSessionQaEntity saveSessionQa(ChatSessionQaEntity sessionQa);

    /**
     * Takes the source model id first, then the target model id.
     */
    void batchUpdateModelIdByModelId(Long sourceModelId, Long targetModelId);

    List<ChatSessionQaEntity> listSessionQaBySessionId(Long sessionId);

    ChatSessionQaEntity nullSafeGetChatQa(Long qaId);

    ChatSessionQaEntity updateSessionQa(ChatSessionQaEntity qa);

}
