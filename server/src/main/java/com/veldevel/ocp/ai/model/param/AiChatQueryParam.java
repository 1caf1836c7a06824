/*
 * Lombok request holder for a chat query: the target session id and the message content.
 */
package com.veldevel.ocp.ai.model.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiChatQueryParam {

    private Long sessionId;

    private String content;
}
