/*
 * Writes the status named by TARGET_LOG_SERVICE_CLUSTER_STATUS to the cluster whose id is in
 * LOG_SERVICE_CLUSTER_ID. The stored value is converted with LogServiceClusterStatus.fromValue
 * before the DAO update. rollback does not restore the previous status.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update log service cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        // 5 * 60 = 300.
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long logServiceClusterId = ctx.getLong(ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceClusterStatus targetStatus = LogServiceClusterStatus
                .fromValue(ctx.get(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS));

        // A single write through the DAO manager; the earlier status is not read or kept.
        Beans.logServiceDaoManager().updateLogServiceClusterStatus(logServiceClusterId, targetStatus);
        log.info("Updated log service cluster status, clusterId={}, status={}", logServiceClusterId, targetStatus);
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
