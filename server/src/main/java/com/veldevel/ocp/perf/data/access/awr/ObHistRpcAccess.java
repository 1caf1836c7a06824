/*
 * Reads RPC snapshot rows for a cluster, matched by both id and name, over a list of snapshot ids,
 * and saves a list of them in one call.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;

import java.util.List;

public interface ObHistRpcAccess {
    List<ObHistRpcEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
                                                                                     String clusterName,
                                                                                     List<Long> snapshotIds);

    void saveAll(List<ObHistRpcEntity> entities);
}
