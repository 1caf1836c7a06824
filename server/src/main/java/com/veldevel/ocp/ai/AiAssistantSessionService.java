/*
 * Declares chat-session operations: reading the latest session, listing and switching sessions,
 * streaming chat answers, and recording feedback on one question-answer record.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.ChatSession;
import com.veldevel.ocp.ai.model.param.AiChatQueryParam;
import com.veldevel.ocp.ai.model.param.SubmitQaFeedbackParam;

import java.util.List;

import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface AiAssistantSessionService {

    ChatSession getRecentChatSession();

    List<ChatSession> listChatSessions();

    ChatSession switchSession(Long sessionId);

    /**
     * Both chat methods return a Flux of server-sent events with String data, so the answer
     * reaches the client as a stream.
     */
    Flux<ServerSentEvent<String>> chat(AiChatQueryParam param);

    Flux<ServerSentEvent<String>> chatUseSystemModel(AiChatQueryParam param);

    void submitFeedback(Long qaId, SubmitQaFeedbackParam param);

}
