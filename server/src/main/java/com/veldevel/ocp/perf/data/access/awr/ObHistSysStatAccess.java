/*
 * Reads system-statistic snapshot rows for a list of snapshot ids within one cluster id, and saves
 * a list of them.
 */
package com.veldevel.ocp.perf.data.access.awr;

import com.veldevel.ocp.perf.awr.entity.ObHistSysStatEntity;

import java.util.List;

public interface ObHistSysStatAccess {
    List<ObHistSysStatEntity> findBySnapshotIdInAndClusterIdEquals(List<Long> snapshotIds,
            Long obClusterId);

    void saveAll(List<ObHistSysStatEntity> obHistSysStatEntities);
}
