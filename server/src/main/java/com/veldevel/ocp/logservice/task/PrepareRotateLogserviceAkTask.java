/*
 * Entry step of a log service AK rotation flow. Its run passes the context through unchanged, so
 * the step only matters when the flow is undone. On rollback it restores the log service cluster,
 * and any OB clusters listed in the context, to RUNNING.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareRotateLogserviceAkTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare rotate logservice ak";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Nothing is reset unless the context is flagged as a rollback.
        if (ContextUtils.isRollback(ctx)) {
            Long logserviceClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
            Beans.logServiceDaoManager().updateLogServiceClusterStatus(logserviceClusterId, LogServiceClusterStatus.RUNNING);
            log.info("Update logservice cluster {} status to RUNNING.", logserviceClusterId);

            // OB_CLUSTER_IDS may be absent or empty. In that case the batch update is skipped, and
            // only the log service cluster is returned to RUNNING.
            List<Long> associatedObClusterIds = ContextUtils.getContextLongList(ctx, ContextKey.OB_CLUSTER_IDS);
            if (CollectionUtils.isNotEmpty(associatedObClusterIds)) {
                Beans.clusterDaoManager().batchUpdateClusterStatus(associatedObClusterIds, ObClusterStatus.RUNNING);
                log.info("Update ob cluster {} status to RUNNING.", associatedObClusterIds);
            }
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
