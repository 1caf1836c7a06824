/*
 * One time slice of an ASH report: its start and end, the number of samples taken in it, and the
 * top wait events inside it as a list of WaitEvent. The Schema annotations document each field for
 * the API.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TopWaitEventSlice {
    @Schema(description = "切片开始时间")
    private OffsetDateTime beginTime;
    @Schema(description = "切片结束时间")
    private OffsetDateTime endTime;
    @Schema(description = "切片内采样数")
    private Long sampleCount;
    @Schema(description = "切片内的top等待事件")
    private List<WaitEvent> topEvents;
}
