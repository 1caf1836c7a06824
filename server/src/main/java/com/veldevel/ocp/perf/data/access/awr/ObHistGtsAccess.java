/*
 * Reads GTS snapshot rows for a cluster id and name over a list of snapshot ids, and saves a list
 * of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistGtsEntity;

import java.util.List;

public interface ObHistGtsAccess {
    List<ObHistGtsEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds);

    void saveAll(List<ObHistGtsEntity> entities);
}
