package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClusterService {

    /**
     * A cluster with its zones, counts and config URL.
     */
    ClusterInfo getClusterInfo(Long clusterId);

    /**
     * One page of clusters (by id) matching the filter, with their resource use; an empty page past the end.
     */
    Page<ClusterInfo> listClustersViewForReportCenter(ListClusterParam param, Pageable pageable);
}
