/*
 * Step before operating on log service servers; run does nothing. When ContextUtils.isRollback is
 * true, rollback sets the cluster back to RUNNING. It then gives every server id in
 * LOG_SERVICE_SERVER_IDS the single status stored under ROLLBACK_LOG_SERVICE_SERVER_STATUS.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareOperateLogServiceServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare operate log service server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1600;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        if (ContextUtils.isRollback(ctx)) {
            Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
            List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_SERVER_IDS);
            // The status is converted from the context value with fromValue, so the flow must have
            // stored a value LogServiceServerStatus recognises, and every listed server gets this
            // same status.
            LogServiceServerStatus serverStatus = LogServiceServerStatus.fromValue(
                    ctx.get(ContextKey.ROLLBACK_LOG_SERVICE_SERVER_STATUS));
            LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();
            // The cluster is always reset to RUNNING here, not to whatever status it held before
            // the operation.
            logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.RUNNING);
            logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, serverStatus);
            log.info("Update status when operating log service servers rollback, clusterId={}, "
                            + "serverIds={}, status={}",
                    clusterId, serverIds, serverStatus);
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
