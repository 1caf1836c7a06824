/*
 * Declares the dashboard overview operations: status counts and a resource statistic scoped to a
 * list of cluster ids, plus metric-keyed, time-windowed rankings of clusters or tenants returned
 * as OverviewResources lists.
 */
package com.veldevel.ocp.statistics.overview;

import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.statistics.overview.model.OverviewResourceStatistic;
import com.veldevel.ocp.statistics.overview.model.OverviewResources;
import com.veldevel.ocp.statistics.overview.model.OverviewStatus;

import java.util.List;

public interface OverviewService {

    OverviewStatus getOverviewStatus(List<String> clusterIds);

    List<OverviewResources<Cluster>> getOverviewClusterResources(String startTime, String endTime, String metric,
            int num);

    List<OverviewResources<Tenant>> getOverviewTenantResources(String startTime, String endTime, String metric,
            int num);

    OverviewResourceStatistic getOverviewResourceStatistic(List<String> clusterIds);
}
