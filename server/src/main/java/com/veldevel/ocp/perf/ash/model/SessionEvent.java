/*
 * Carries a session's event activity and its top wait events, each with a name and a time share.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SessionEvent {
    @Schema(description = "会话ID")
    public Long      sessionId;
    public Double    eventActivity;
    public List<Top3Event> top3Events;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Top3Event{
        @Schema(description = "等待事件名")
        public String eventName;
        @Schema(description = "等待事件时间占比")
        public Double eventPercent;
    }
}
