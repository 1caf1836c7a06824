/*
 * Creates the log service directories on one host before installation. run finds the server record
 * for the context's host and builds an install request. The request takes the install path and run
 * user from the server and the log disk path from the cluster. It is sent through an agent
 * executor created for that host. rollback and cancel do nothing, so this step does not remove the
 * directories it made.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceInstallRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareLogServiceDirectoriesTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare log service directories";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        LogServiceClusterEntity cluster = server.getZone().getCluster();
        // Install path and run user belong to this server, while the log disk path comes from the
        // cluster attributes shared by all its servers.
        LogServiceInstallRequest request = LogServiceInstallRequest.builder()
                .installPath(server.getInstallPath())
                .logDiskPath(cluster.getAttributes().getLogDiskPath())
                .runUser(server.getRunUser())
                .build();
        log.info("Begin to prepare log service directories, hostId={}, serverId={}, installPath={}, logDiskPath={}",
                hostId, server.getId(), request.getInstallPath(), request.getLogDiskPath());
        // Unlike the agent requests in the other tasks here, this one carries no task token and
        // goes straight to an executor instead of through AgentAsyncTaskHelper.
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        agentExecutor.logServiceInstallPrepareDirectories(request);
        log.info("Prepared log service directories, hostId={}, serverId={}, installPath={}, logDiskPath={}",
                hostId, server.getId(), request.getInstallPath(), request.getLogDiskPath());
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
