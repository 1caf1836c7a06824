/*
 * Reads ObHistCacheEntity rows for one cluster, matched by both id and name, for either a list of
 * snapshot ids or a single one. It has no write method.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistCacheEntity;

import java.util.List;

public interface ObHistCacheAccess {
    List<ObHistCacheEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
            Long obClusterId, String clusterName);

    List<ObHistCacheEntity> findBySnapshotIdEqualsAndObClusterIdEqualsAndClusterNameEquals(Long snapshotId,
            Long obClusterId, String clusterName);
}
