/*
 * Declares batch saving of clog history rows and lookup by cluster id, cluster name and a list of
 * snapshot ids.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;

import java.util.List;

public interface ObHistClogAccess {

    void saveAll(List<ObHistClogEntity> histClogEntityList);

    List<ObHistClogEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds);
}
