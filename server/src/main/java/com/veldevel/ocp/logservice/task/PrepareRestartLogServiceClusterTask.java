/*
 * Restart variant of the log service cluster status preparation subtask. It hands RUNNING as the
 * former and target status, and RESTARTING as the work status, to
 * PrepareLogServiceClusterStatusTask. On rollback it puts the cluster, its zones and its servers
 * back to RUNNING. The zone and server ids come from the task context, so rollback depends on
 * LOG_SERVICE_ZONE_IDS and LOG_SERVICE_SERVER_IDS having been stored there earlier in the flow.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartLogServiceClusterTask extends PrepareLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare restart log service cluster";
    }

    @Override
    LogServiceClusterStatus getFormerStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    LogServiceClusterStatus getWorkStatus() {
        return LogServiceClusterStatus.RESTARTING;
    }

    @Override
    LogServiceClusterStatus getTargetStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    public Context rollback(Context ctx) {
        // Statuses change only when the context is flagged as a rollback; otherwise the context is
        // returned unchanged.
        if (ContextUtils.isRollback(ctx)) {
            LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();

            Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
            logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.RUNNING);
            log.info("Update cluster {} status to RUNNING when rollback.", clusterId);

            // Unlike the start and stop variants, zone and server ids here are read from the
            // context rather than from the cluster entity. The reset therefore covers exactly the
            // ids recorded for this task.
            List<Long> zoneIds = ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_ZONE_IDS);
            logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.RUNNING);
            log.info("Update zones {} status to RUNNING when rollback.", zoneIds);

            List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_SERVER_IDS);
            logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.RUNNING);
            log.info("Update servers {} status to RUNNING when rollback.", serverIds);
        }
        return ctx;
    }
}
