/*
 * Reads parameter snapshot rows for a list of snapshot ids within one cluster, matched by id and
 * name, and saves a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistParameterEntity;

import java.util.List;

public interface ObHistParameterAccess {
    List<ObHistParameterEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
            Long obClusterId, String clusterName);

    void saveAll(List<ObHistParameterEntity> saveList);
}
