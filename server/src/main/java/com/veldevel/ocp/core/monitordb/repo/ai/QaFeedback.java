/*
 * Feedback on a question-and-answer row: a QaFeedbackType and a QaDislikeReason;
 * ChatSessionQaEntity holds one as its feedback field.
 */
package com.veldevel.ocp.core.monitordb.repo.ai;

import com.veldevel.ocp.core.constant.ai.QaDislikeReason;
import com.veldevel.ocp.core.constant.ai.QaFeedbackType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QaFeedback {

    private QaFeedbackType type;

    private QaDislikeReason dislikeReason;
}
