/*
 * A question-and-answer row tied to a chat session by sessionId, carrying a model id and a
 * QaFeedback value.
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
public class ChatSessionQaEntity {

    private Long id;

    private Long sessionId;

    private Long modelId;

    private QaFeedback feedback;
}
