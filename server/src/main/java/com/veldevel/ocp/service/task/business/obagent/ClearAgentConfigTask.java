/*
 * Sends the agent on the context's host a clear request that names the module prefix of
 * SERVICE_TYPE rather than listing each key. Rollback does nothing, so cleared keys are not
 * restored.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.agent.request.UpdateAgentConfigRequest;

import lombok.extern.slf4j.Slf4j;

/**
 * Removes from the agent of the branch's host every config key of the module of the context's SERVICE_TYPE.
 */
@Slf4j
public class ClearAgentConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Clear agent config";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        // An unknown SERVICE_TYPE name makes valueOf throw before any request is sent.
        HostServiceType serviceType = HostServiceType.valueOf(ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE));
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        // Only the prefix is given, with a null value, for example
        // monagent.pipeline.binlog_service. for BINLOG_SERVICE; the executor's clearAgentConfig
        // acts on that name.
        request.addConfig(AgentModules.prefix(serviceType), null);
        BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId).clearAgentConfig(request);
        log.info("cleared agent config of {} on host {}", serviceType, hostId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {

        return ctx;
    }

    @Override
    public void cancel() {}
}
