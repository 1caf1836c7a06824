/*
 * Declares batch saving of RPC history rows and lookup by cluster id, cluster name and a list of
 * snapshot ids.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistRpcEntity;

import java.util.List;

public interface ObHistRpcAccess {

    void saveAll(List<ObHistRpcEntity> histRpcEntityList);

    List<ObHistRpcEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIds);
}
