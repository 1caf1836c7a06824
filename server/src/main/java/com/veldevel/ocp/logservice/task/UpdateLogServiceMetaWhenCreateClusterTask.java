/*
 * Marks a newly created log service cluster as running in the metadata. It loads the cluster by
 * the id in the task context, collects the ids of its zones and of the servers in those zones,
 * then sets servers, then zones, then the cluster to RUNNING through the shared DAO manager.
 * Rollback and cancel do nothing, so these status writes stay in place whatever happens
 * afterwards.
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
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateLogServiceMetaWhenCreateClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Update log service meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long logServiceClusterId = ctx.getLong(ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();

        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(logServiceClusterId);
        // Zone ids come from every zone, including zones whose server list is null; the next
        // statement skips those lists.
        List<Long> zoneIds = cluster.getZones().stream().map(LogServiceZoneEntity::getId).toList();
        // A zone with a null server list adds no ids instead of throwing. For example, zones with
        // 2 servers, a null list and 1 server give three server ids.
        List<Long> serverIds = cluster.getZones().stream()
                .flatMap(zone -> zone.getServers() == null ? Stream.empty() : zone.getServers().stream())
                .map(LogServiceServerEntity::getId)
                .toList();

        // Children are written before parents. If an earlier batch update throws, the cluster
        // status write is never reached and the cluster does not read RUNNING.
        logServiceDaoManager.batchUpdateLogServiceServerStatus(serverIds, LogServiceServerStatus.RUNNING);
        log.info("Update log service server status to RUNNING, serverIds={}", serverIds);

        logServiceDaoManager.batchUpdateLogServiceZoneStatus(zoneIds, LogServiceZoneStatus.RUNNING);
        log.info("Update log service zone status to RUNNING, zoneIds={}", zoneIds);

        logServiceDaoManager.updateLogServiceClusterStatus(logServiceClusterId, LogServiceClusterStatus.RUNNING);
        log.info("Update log service cluster status to RUNNING, clusterId={}", logServiceClusterId);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Returns the context unchanged, so the RUNNING statuses written by run are not reverted.
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
