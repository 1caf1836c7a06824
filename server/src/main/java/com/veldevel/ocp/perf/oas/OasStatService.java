/*
 * Declares queries for cluster stats up to an end time and for tenant SQL stats in one cluster
 * over a window.
 */
package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSqlStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface OasStatService {

    default List<OasClusterStat> getAllClusterStat(OffsetDateTime endTime) {
        // The all-cluster result rests on getClusterStat treating a null ID list as no filter.
        return getClusterStat(null, endTime);
    }

    List<OasClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime);

    List<OasTenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime);

}
