/*
 * Reads location-cache snapshot rows for a cluster, matched by id and name, over a list of
 * snapshot ids, and saves a list of them in one call.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;

import java.util.List;

public interface ObHistLocationCacheAccess {
    List<ObHistLocationCacheEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapIds);

    void saveAll(List<ObHistLocationCacheEntity> locationCacheEntities);
}
