/*
 * Lombok data holder for a chat session: an id, a title and its list of chat contexts.
 */
package com.veldevel.ocp.ai.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChatSession {

    private Long id;

    private String title;

    private List<ChatContext> contexts;
}
