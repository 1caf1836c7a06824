/*
 * Builds one config update for the agent on the context's host, with keys under the service type's
 * module prefix, and sends it through an agent executor from the remote executor factory. Rollback
 * leaves the agent unchanged.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;

import com.veldevel.ocp.service.task.business.obagent.AgentModules;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes to the agent of the branch's host the config of the module of the context's SERVICE_TYPE: the host id and the service's name and version.
 */
@Slf4j
public class RefreshAgentConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Refresh agent config";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        // SERVICE_TYPE must hold an exact HostServiceType constant name. An unknown name makes
        // valueOf throw, and the step fails before anything is sent.
        HostServiceType serviceType = HostServiceType.valueOf(ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE));
        String prefix = AgentModules.prefix(serviceType);
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        // For BINLOG_SERVICE and host 12, this sends monagent.pipeline.binlog_service.host.id=12.
        request.addConfig(prefix + "host.id", String.valueOf(hostId));
        request.addConfig(prefix + "service.name", ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME));
        String version = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_VERSION);
        // Without a version in the context, no version key is sent at all.
        if (version != null) {
            request.addConfig(prefix + "service.version", version);
        }
        BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId).updateAgentConfig(request);
        log.info("refreshed agent config of {} on host {}", serviceType, hostId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {

        return ctx;
    }

    @Override
    public void cancel() {}
}
