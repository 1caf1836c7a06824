/*
 * Holds one auto-gather window's settings: its name, start date with UTC offset, frequency,
 * duration and whether it is enabled.
 */
package com.veldevel.ocp.stats.gather.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class AutoStatsGatherAttribute {

    private String windowName;

    private OffsetDateTime startDate;

    private String freq;

    private Long duration;

    private Boolean enabled;

}
