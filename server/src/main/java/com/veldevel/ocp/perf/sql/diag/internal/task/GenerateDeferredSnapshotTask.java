/*
 * Subtask that fills the deferred data of a snapshot that already exists for one cluster and time
 * interval. It reads this branch's cluster id from the parallel context, loads that cluster, and
 * parses the interval bounds from their ISO offset date-time strings in the context. The snapshot
 * matching that interval is looked up and its id is handed to the deferred generation in
 * GenerateSnapshotService. The immediate snapshot for the same interval must therefore have been
 * stored earlier. Rollback is a no-op.
 */
package com.veldevel.ocp.perf.sql.diag.internal.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.diag.entity.ObHistSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotService;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class GenerateDeferredSnapshotTask implements Subtask {
    @Override
    public String getName() {
        return "Generate deferred cluster snapshot";
    }

    @Override
    public int getDefaultTimeout() {
        return 180;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        GenerateSnapshotService snapshotGenerateService = BeanUtils.getBean(GenerateSnapshotService.class);
        // Each parallel branch of the task carries its own single cluster id under CLUSTER_IDS.
        long clusterId = ContextUtils.getContextParallelLongValue(c, ContextKey.CLUSTER_IDS);
        // A negative id fails validation with an exception before any lookup.
        Validate.isTrue(clusterId >= 0);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        OffsetDateTime beginIntervalTime = OffsetDateTime.parse(c.get(ContextKey.BEGIN_INTERVAL_TIME));
        OffsetDateTime endIntervalTime = OffsetDateTime.parse(c.get(ContextKey.END_INTERVAL_TIME));
        // Looked up by exact interval bounds, so the bounds must match those stored by the
        // immediate step.
        ObHistSnapshotEntity snapshot =
                snapshotGenerateService.getSnapshotByIntervalTime(clusterId, beginIntervalTime, endIntervalTime);
        snapshotGenerateService.generateDeferredSnapshot(clusterEntity, snapshot.getSnapshotId());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
