/*
 * Declares batch saving of packet history rows and two lookups, each matched by cluster id and
 * cluster name.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistPacketEntity;

import java.util.List;

public interface ObHistPacketAccess {

    /**
     * Covers a single snapshot, while the next method takes a list of snapshot ids.
     */
    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdEquals(Long obClusterId,
            String clusterName, Long snapshotId);

    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
            String clusterName, List<Long> snapshotIdList);

    void saveAll(List<ObHistPacketEntity> histPacketEntityList);

}
