/*
 * Holds the cluster, snapshot id and begin/end interval times of one snapshot generation. It can
 * be built from a snapshot entity or from loose values, and its toString adds readable local-time
 * forms of both times.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.google.common.base.MoreObjects;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistSnapshotEntity;

import org.apache.commons.lang3.Validate;

public class GenerateSnapshotContext {

    public final ObClusterEntity clusterEntity;
    /**
     * Only field that is not final, so the id can be replaced after construction.
     */
    public Long snapshotId;
    public final Long beginIntervalTime;
    public final Long endIntervalTime;

    public GenerateSnapshotContext(ObClusterEntity obClusterEntity, ObHistSnapshotEntity snapshotEntity) {
        // Only the cluster id is checked here; the snapshot entity's id is copied unchecked.
        Validate.isTrue(obClusterEntity.getId() >= 0, "Invalid cluster id :%d", obClusterEntity.getId());
        this.clusterEntity = obClusterEntity;
        this.snapshotId = snapshotEntity.getSnapshotId();
        this.beginIntervalTime = snapshotEntity.getBeginIntervalTime();
        this.endIntervalTime = snapshotEntity.getEndIntervalTime();
    }

    public GenerateSnapshotContext(ObClusterEntity clusterEntity, Long snapshotId,
            Long beginIntervalTime, Long endIntervalTime) {
        // Only the snapshot id is checked here; a null id throws on unboxing before validation.
        Validate.isTrue(snapshotId >= 0, "Invalid snapshot id :%d", snapshotId);
        this.clusterEntity = clusterEntity;
        this.snapshotId = snapshotId;
        this.beginIntervalTime = beginIntervalTime;
        this.endIntervalTime = endIntervalTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clusterEntity", clusterEntity)
                .add("snapshotId", snapshotId)
                .add("beginIntervalTime", beginIntervalTime)
                .add("beginIntervalTimeString", TimeUtils.toLocalString(TimeUtils.usToUtc(beginIntervalTime)))
                .add("endIntervalTime", endIntervalTime)
                .add("endIntervalTimeString", TimeUtils.toLocalString(TimeUtils.usToUtc(endIntervalTime)))
                .toString();
    }
}
