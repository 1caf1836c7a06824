/*
 * Removes one zone from a log service cluster by sending a delete request to an agent. run reads
 * the cluster id and zone name from the context and loads the cluster. It builds the request from
 * the cluster's install path, run user and the zone name, and passes it to
 * AgentAsyncTaskHelper.deleteLogServiceZone for the host of the first server in the cluster's
 * first zone. It then returns the context unchanged, and rollback and cancel do nothing.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceZoneNameRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteLogServiceZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Delete log service zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        String zoneName = ContextUtils.getContextValue(c, ContextKey.ZONE_NAME);
        LogServiceClusterEntity cluster = Beans.logServiceDaoManager().nullSafeGet(clusterId);
        // The target host comes from zone 0, server 0 of the cluster, not from the zone named for
        // deletion; if the zone list or that zone's server list is empty, get(0) throws before any
        // request is built.
        LogServiceServerEntity server = cluster.getZones().get(0).getServers().get(0);
        Long hostId = server.getHostId();
        LogServiceZoneNameRequest request = LogServiceZoneNameRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .zoneName(zoneName)
                .build();
        // Each request gets a freshly generated token before it is handed to the helper.
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to delete log service zone, "
                        + "clusterId={}, zoneName={}, hostId={}",
                clusterId, zoneName, hostId);
        AgentAsyncTaskHelper.deleteLogServiceZone(request, hostId);
        log.info("Deleted log service zone, clusterId={}, zoneName={}", clusterId, zoneName);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

}
