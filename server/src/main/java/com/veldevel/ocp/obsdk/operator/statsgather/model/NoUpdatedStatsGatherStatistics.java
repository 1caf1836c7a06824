/*
 * Pairs a tenant id with a count labelled as the number of statistics not updated.
 */
package com.veldevel.ocp.obsdk.operator.statsgather.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NoUpdatedStatsGatherStatistics {

    private Long tenantId;
    private Long noUpdatedCount;
}
