/*
 * Stop variant of the log service cluster status preparation subtask. It hands RUNNING as the
 * former status, STOPPING as the work status and STOPPED as the target to
 * PrepareLogServiceClusterStatusTask. Rollback undoes a stop by setting the cluster back to
 * RUNNING. It then loads the cluster entity and sets each of its zones, and each server inside
 * those zones, to RUNNING, so the full hierarchy returns to its pre-stop status.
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
public class PrepareStopLogServiceClusterTask extends PrepareLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop log service cluster";
    }

    @Override
    LogServiceClusterStatus getFormerStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    LogServiceClusterStatus getWorkStatus() {
        return LogServiceClusterStatus.STOPPING;
    }

    @Override
    LogServiceClusterStatus getTargetStatus() {
        return LogServiceClusterStatus.STOPPED;
    }

    @Override
    public Context rollback(Context ctx) {
        // Status resets run only when the context is flagged as a rollback.
        if (ContextUtils.isRollback(ctx)) {
            LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();

            Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
            logServiceDaoManager.updateLogServiceClusterStatus(clusterId, LogServiceClusterStatus.RUNNING);
            log.info("Update cluster {} status to RUNNING when rollback.", clusterId);

            // The cluster is reloaded to learn its zones and servers; ids are not read from the
            // task context.
            LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);

            List<Long> zoneIds = cluster.getZones().stream()
                .map(LogServiceZoneEntity::getId)
                .toList();
            logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.RUNNING);
            log.info("Update zones {} status to RUNNING when rollback.", zoneIds);

            // Each zone's servers are flattened into one list. For example, two zones with 1 and 4
            // servers give 5 ids in one batch update.
            List<Long> serverIds = cluster.getZones().stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(LogServiceServerEntity::getId)
                .toList();
            logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.RUNNING);
            log.info("Update servers {} status to RUNNING when rollback.", serverIds);
        }
        return ctx;
    }
}
