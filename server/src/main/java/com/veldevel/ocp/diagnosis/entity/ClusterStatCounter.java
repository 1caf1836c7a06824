/*
 * Holds a count for one cluster, keyed by cluster id and name; Lombok generates accessors, a
 * builder and both constructors.
 */
package com.veldevel.ocp.diagnosis.entity;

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
