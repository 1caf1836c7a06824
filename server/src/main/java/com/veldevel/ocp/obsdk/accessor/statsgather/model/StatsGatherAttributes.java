/*
 * One auto-gather window row. duration comes from MAX_RUN_DURATION, and enabled is true for TRUE
 * or 1.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatsGatherAttributes {

    private String windowName;
    private String repeatInterval;
    private Long duration;
    private Boolean enabled;
    private OffsetDateTime startDate;
    private OffsetDateTime nextDate;
}
