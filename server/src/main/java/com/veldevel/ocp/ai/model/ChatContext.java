/*
 * Carries one chat exchange: the record id, question, answer and the user's feedback; Lombok
 * generates accessors, a builder and both constructors.
 */
package com.veldevel.ocp.ai.model;

import com.veldevel.ocp.core.monitordb.repo.ai.QaFeedback;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(description = "聊天上下文")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ChatContext {

    @Schema(description = "问答记录 ID")
    private Long qaId;

    @Schema(description = "问题")
    private String query;

    @Schema(description = "回答")
    private String answer;

    /**
     * Stays null until feedback is set, as no default is given.
     */
    @Schema(description = "用户对当前回复的反馈")
    private QaFeedback feedback;

}
