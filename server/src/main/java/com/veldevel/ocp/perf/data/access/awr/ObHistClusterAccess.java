/*
 * Stores one cluster snapshot row, and fetches one back by cluster id and snapshot id without a
 * cluster name.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistClusterEntity;

public interface ObHistClusterAccess {
    void addSnapshot(ObHistClusterEntity entity);

    ObHistClusterEntity getSnapshot(Long obClusterId, Long snapshotId);
}
