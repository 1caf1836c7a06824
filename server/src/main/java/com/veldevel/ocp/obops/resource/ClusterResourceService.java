package com.veldevel.ocp.obops.resource;

public interface ClusterResourceService {

    /**
     * How far the cluster's units may oversell its servers' CPU: resource_hard_limit / 100.
     */
    Double getOversellingFactor(Long clusterId);
}
