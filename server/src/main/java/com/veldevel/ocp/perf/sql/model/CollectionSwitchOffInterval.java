package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Periods in which a cluster's SQL stat collection was off.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectionSwitchOffInterval {
    private Long clusterId;
    private List<OffsetDateTime> startTimes;
    private List<OffsetDateTime> endTimes;
}
