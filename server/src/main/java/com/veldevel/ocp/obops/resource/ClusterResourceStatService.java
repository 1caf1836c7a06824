package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;

import java.util.List;

public interface ClusterResourceStatService {

    /**
     * Capacity and use of CPU, memory and disks of each server of the cluster, as the cluster reports them.
     */
    List<ServerResourceStats> serverStatsByCluster(Long clusterId);

    /**
     * The servers' figures summed.
     */
    ClusterResourceStats clusterStats(List<ServerResourceStats> serverStats);
}
