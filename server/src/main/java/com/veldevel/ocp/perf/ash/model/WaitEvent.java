/*
 * One wait event within an ASH report or slice: its name and wait class, how many times it
 * occurred, its share of the wait time and the average active sessions. The Schema annotations
 * document each field.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaitEvent {
    @Schema(description = "等待事件名")
    private String eventName;
    @Schema(description = "等待事件分类")
    private String waitClass;
    @Schema(description = "等待事件次数")
    private Long eventCount;
    @Schema(description = "等待事件时间占比")
    private Double eventPercent;
    @Schema(description = "平均活跃会话数")
    private Double avgActiveSession;
}
