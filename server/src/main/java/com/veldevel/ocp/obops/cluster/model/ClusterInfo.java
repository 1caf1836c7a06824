/*
 * Extends Cluster with detail: config URL, zones, tenant and server counts, cgroup flag, load
 * type, summed resource figures, proxy clusters and path attributes. Equality and hash code
 * include the inherited Cluster fields through callSuper, and the @SuperBuilder builder sets
 * fields at both levels.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class ClusterInfo extends Cluster {

    private String configUrl;
    private List<Zone> zones;
    private Integer tenantCount;
    private Integer serverCount;
    private Boolean cgroupEnabled;
    private LoadType loadType;
    private ClusterResourceStats resourceStats;
    private List<ObproxyCluster> obproxyClusters;
    private ClusterAttributes attributes;
}
