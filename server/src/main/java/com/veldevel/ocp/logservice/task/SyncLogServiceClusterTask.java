/*
 * Asks the cluster sync service to sync the cluster whose id is in LOG_SERVICE_CLUSTER_ID. Any
 * exception is logged as a warning and swallowed, so a failed sync does not fail this step.
 * rollback returns the context unchanged.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncLogServiceClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Sync log service cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long logServiceClusterId = ctx.getLong(ContextKey.LOG_SERVICE_CLUSTER_ID);
        try {
            Beans.logServiceClusterSyncService().syncLogServiceCluster(logServiceClusterId);
        } catch (Exception ex) {
            log.warn("Failed to sync log service cluster {}", logServiceClusterId, ex);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
