/*
 * Mutable, builder-constructed row that pairs a cluster's ID and name with a count.
 */
package com.veldevel.ocp.perf.oas.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterStatCounter {
    public Long obClusterId;
    public String clusterName;
    public Long count;
}
