/*
 * Tells a log service cluster to drop one server, picked by the context host id. It reads the
 * cluster and the server record, and prefers the host of a different server to run the request.
 * The delete-server request carries the cluster's install path and run user and the removed
 * server's address. No metadata changes here, and rollback and cancel do nothing, so the server's
 * record must still be readable when this runs.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceDeleteServerRequest;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteLogServiceServerFromClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Delete log service server from cluster";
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
        // This cluster also drives the host choice below. For example, with servers on hosts 1, 2
        // and 3 and host 1 being removed, the stream yields 2. If host 1 is the only server, the
        // fallback returns 1.
        LogServiceClusterEntity cluster = daoManager.nullSafeGet(clusterId);
        // The orElseGet fallback below is built only when no other server is found. With no other
        // server, the fallback may be the removed host itself.
        LogServiceServerEntity server = daoManager.nullSafeGetServerByHostId(hostId);
        // prefer another server of the cluster to run the delete request
        Long existingHostId = cluster.getZones().stream()
                .flatMap(z -> z.getServers().stream())
                .filter(s -> !s.getHostId().equals(hostId))
                .map(LogServiceServerEntity::getHostId)
                .findFirst()
                .orElseGet(() -> cluster.getZones().get(0).getServers().get(0).getHostId());
        // The request names the removed server by address, while it is sent to existingHostId. The
        // two belong to different hosts whenever another server exists.
        LogServiceDeleteServerRequest request = LogServiceDeleteServerRequest.builder()
                .installPath(cluster.getAttributes().getInstallPath())
                .runUser(cluster.getAttributes().getRunUser())
                .serverAddr(server.getAddress())
                .build();
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to delete log service server from cluster, clusterId={}, hostId={}, serverAddr={}", clusterId,
                hostId, server.getAddress());
        AgentAsyncTaskHelper.deleteLogServiceServer(request, existingHostId);
        log.info("Deleted log service server from cluster, clusterId={}, hostId={}, serverAddr={}", clusterId, hostId,
                server.getAddress());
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
