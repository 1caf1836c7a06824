/*
 * Holds per-cluster counts of long and pending transactions; Lombok generates accessors and a
 * builder that leaves unset counts at zero.
 */
package com.veldevel.ocp.perf.transaction.model;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ClusterTransStat {
    Long obClusterId;
    String clusterName;
    @Builder.Default
    Long longTransactionCount = 0L;
    @Builder.Default
    Long pendingTransactionCount = 0L;
}
