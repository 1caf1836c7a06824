/*
 * One gather task from the history view. type and status are null for text their enums don't know.
 * duration is whole seconds between start and end, null when either is missing.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import java.sql.Timestamp;

import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherTaskInfo {

    private String taskId;
    private StatsGatherTaskType type;
    private StatsGatherTaskStatus status;
    private Long tableCount;
    private Long failedCount;
    private Timestamp startTime;
    private Timestamp endTime;
    private Long duration;
}
