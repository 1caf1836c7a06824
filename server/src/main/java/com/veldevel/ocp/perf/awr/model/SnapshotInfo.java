/*
 * Describes one snapshot for the API layer as a Lombok bean with accessors, a builder and both
 * constructors: its id and the start and end times of the interval it covers.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SnapshotInfo {
    @Schema(description = "快照ID")
    private Long snapshotId;
    @Schema(description = "快照的起始时间")
    private OffsetDateTime beginIntervalTime;
    @Schema(description = "快照的结束时间")
    private OffsetDateTime endIntervalTime;
}
