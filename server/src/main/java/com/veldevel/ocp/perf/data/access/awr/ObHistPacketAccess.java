/*
 * Reads packet snapshot rows for a cluster, matched by both id and name, and saves a list of them
 * in one call.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistPacketEntity;

import java.util.List;

public interface ObHistPacketAccess {
    /**
     * Matches a single snapshot id, for callers that need only one snapshot.
     */
    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdEquals(Long obClusterId,
                                                                                            String clusterName,
                                                                                            Long snapshotId);

    /**
     * Matches a list of snapshot ids, so several snapshots can be loaded in one call instead of a
     * loop over the single-id form.
     */
    List<ObHistPacketEntity> findByObClusterIdEqualsAndClusterNameEqualsAndSnapshotIdIn(Long obClusterId,
                                                                                        String clusterName,
                                                                                        List<Long> snapshotIds);

    void saveAll(List<ObHistPacketEntity> entities);
}
