/*
 * Declares batch saving of parameter history rows and lookup by snapshot ids, cluster id and
 * cluster name.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistParameterEntity;

import java.util.List;

public interface ObHistParameterAccess {
    void saveAll(List<ObHistParameterEntity> histParameterEntityList);

    /**
     * The snapshot id list is the first argument here, ahead of the cluster id and name.
     */
    List<ObHistParameterEntity> findBySnapshotIdInAndObClusterIdEqualsAndClusterNameEquals(List<Long> snapshotIds,
            Long obClusterId, String clusterName);
}
