/*
 * Declares storing one cluster snapshot row and reading one back by cluster id and snapshot id.
 */
package com.veldevel.ocp.perf.awr.access;

import com.veldevel.ocp.perf.awr.entity.ObHistClusterEntity;

public interface ObHistClusterAccess {
    void addSnapshot(ObHistClusterEntity obHistClusterEntity);

    ObHistClusterEntity getSnapshot(Long obClusterId, Long snapshotId);
}
