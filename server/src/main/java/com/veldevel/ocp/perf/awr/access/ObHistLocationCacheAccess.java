/*
 * Declares batch saving of location cache history rows and their lookup for one cluster, matched
 * by cluster id and cluster name, over a list of snapshot ids.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistLocationCacheEntity;

import java.util.List;

public interface ObHistLocationCacheAccess {

    void saveAll(List<ObHistLocationCacheEntity> histLocationCacheEntityList);

    List<ObHistLocationCacheEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds);
}
