/*
 * Holds the time slices of wait-event activity that make up a report's activity-over-time section.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityOverTime {

    @Schema(description = "活动时间切片信息")
    List<TopWaitEventSlice> sliceList;

}
