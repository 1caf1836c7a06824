/*
 * Request recording a like or dislike on one question-and-answer record, with an optional reason.
 */
package com.veldevel.ocp.ai.model.param;

import com.veldevel.ocp.core.constant.ai.QaDislikeReason;
import com.veldevel.ocp.core.constant.ai.QaFeedbackType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "提交问答反馈请求")
public class SubmitQaFeedbackParam {

    /**
     * Validation rejects a missing ID and any value of zero or below, such as 0 or -5.
     */
    @Schema(description = "问答记录 ID")
    @NotNull
    @Positive
    private Long qaId;

    @Schema(description = "反馈类型：赞(LIKE)或踩(DISLIKE)")
    @NotNull
    private QaFeedbackType type;

    /**
     * This field has no constraint, so it may be null in any request.
     */
    @Schema(description = "踩的原因，仅在 type=DISLIKE 时有效")
    private QaDislikeReason dislikeReason;

}
