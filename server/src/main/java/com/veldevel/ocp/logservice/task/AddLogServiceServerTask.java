/*
 * Asks a running log service cluster to take in one new server. It loads the cluster by the
 * context cluster id and the server record by the context host id. It builds an add-server request
 * from the cluster-wide install settings plus the server's own address and zone name, then hands
 * the request to the agent helper on a host taken from the cluster's first zone. The task writes
 * no metadata itself, and rollback and cancel do nothing, so the cluster, zone and server records
 * must already be stored before it runs.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddServerRequest;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AddLogServiceServerTask implements Subtask {

    @Override
    public String getName() {
        return "Add log service server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        Long hostId = ContextUtils.getHostId(c);
        LogServiceDaoManager daoManager = Beans.logServiceDaoManager();
        LogServiceClusterEntity cluster = daoManager.nullSafeGet(clusterId);
        LogServiceServerEntity server = daoManager.nullSafeGetServerByHostId(hostId);
        // the request is executed through a server already in the cluster
        Long existingHostId = cluster.getZones().get(0).getServers().get(0).getHostId();
        // Install path and run user come from the cluster attributes, not from the server record,
        // so every server added this way gets the same install path and run user.
        LogServiceAddServerRequest request = LogServiceAddServerRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .serverAddr(server.getAddress())
                .zoneName(server.getZone().getName())
                .build();
        // Each run puts a newly generated token on the request before it is sent.
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to add log service server, clusterId={}, hostId={}, serverAddr={}, zoneName={}", clusterId,
                hostId, server.getAddress(), server.getZone().getName());
        AgentAsyncTaskHelper.addLogServiceServer(request, existingHostId);
        log.info("Added log service server, clusterId={}, hostId={}, serverAddr={}", clusterId, hostId,
                server.getAddress());
        // The context is returned as it came in, with no keys added for later subtasks.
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
