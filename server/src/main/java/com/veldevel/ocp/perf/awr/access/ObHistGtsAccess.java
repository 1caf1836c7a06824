/*
 * Declares batch saving of GTS history rows and lookup by cluster id, cluster name and a list of
 * snapshot ids.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;

import java.util.List;

public interface ObHistGtsAccess {

    void saveAll(List<ObHistGtsEntity> histGtsEntityList);

    List<ObHistGtsEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds);
}
