/*
 * Reads ObHistClogEntity rows for one cluster, matched by id and name, across a list of snapshot
 * ids, and saves a list of them in one call.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistClogEntity;

import java.util.List;

public interface ObHistClogAccess {
    List<ObHistClogEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
                                                                                      String clusterName,
                                                                                      List<Long> snapshotIds);

    void saveAll(List<ObHistClogEntity> entities);
}
