/*
 * Start variant of the log service cluster status preparation subtask. It hands STOPPED as the
 * former status, STARTING as the work status and RUNNING as the target to
 * PrepareLogServiceClusterStatusTask. Its rollback first sets the cluster to STOPPED, then loads
 * the cluster entity to find every zone and every server under those zones. It sets all of them to
 * STOPPED as well, so the whole cluster, zone and server hierarchy ends in the status it had
 * before the start was attempted.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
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
public class PrepareStartLogServiceClusterTask extends PrepareLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start log service cluster";
    }

    @Override
    LogServiceClusterStatus getFormerStatus() {
        return LogServiceClusterStatus.STOPPED;
    }

    @Override
    LogServiceClusterStatus getWorkStatus() {
        return LogServiceClusterStatus.STARTING;
    }

    @Override
    LogServiceClusterStatus getTargetStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    public Context rollback(Context ctx) {
        // Nothing is changed unless the context is flagged as a rollback.
        if (ContextUtils.isRollback(ctx)) {
            LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();

            Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
            logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.STOPPED);
            log.info("Update cluster {} status to STOPPED when rollback.", clusterId);

            // The cluster entity is used only for its zone and server lists. These come from the
            // metadata store rather than from the task context, so any zone or server attached to
            // the cluster is covered.
            LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);

            List<Long> zoneIds = cluster.getZones().stream()
                .map(LogServiceZoneEntity::getId)
                .toList();
            logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.STOPPED);
            log.info("Update zones {} status to STOPPED when rollback.", zoneIds);

            // Servers are gathered by flattening each zone's server list. For example, zones
            // holding 2 and 3 servers yield 5 ids, which are written in a single batch update.
            List<Long> serverIds = cluster.getZones().stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(LogServiceServerEntity::getId)
                .toList();
            logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.STOPPED);
            log.info("Update servers {} status to STOPPED when rollback.", serverIds);
        }
        return ctx;
    }
}
