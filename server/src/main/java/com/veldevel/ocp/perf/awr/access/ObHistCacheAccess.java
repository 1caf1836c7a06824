/*
 * Declares lookups of cache history rows filtered by cluster id and cluster name, for either a
 * list of snapshot ids or a single snapshot id.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistCacheEntity;

import java.util.List;

public interface ObHistCacheAccess {
    /**
     * The snapshot id list comes first, then the cluster id and name.
     */
    List<ObHistCacheEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
            Long obClusterId, String clusterName);

    List<ObHistCacheEntity> findBySnapshotIdEqualsAndObClusterIdEqualsAndClusterNameEquals(Long snapshotId,
            Long obClusterId, String clusterName);

}
