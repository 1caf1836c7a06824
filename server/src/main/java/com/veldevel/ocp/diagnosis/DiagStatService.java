/*
 * Declares cluster-level and tenant SQL statistics lookups, with a default that widens the cluster
 * query.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;

import java.time.OffsetDateTime;
import java.util.List;

public interface DiagStatService {
    /**
     * Delegates with a null cluster id list, so what a null list covers is decided by the
     * getClusterStat implementation.
     */
    default List<ClusterStat> getAllClusterStat(OffsetDateTime endTime) {
        return getClusterStat(null, endTime);
    }

    List<ClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime endTime);

    List<TenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime);
}
