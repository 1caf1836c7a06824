/*
 * run and rollback share one helper that sends a single status key to the host's agent: active on
 * run and inactive on rollback. Undoing the step therefore only switches the module's status and
 * sends no other keys.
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
 * Turns on, in the agent of the branch's host, the module of the context's SERVICE_TYPE; rollback turns it off.
 */
@Slf4j
public class ActiveAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Active agent module";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        setModuleStatus(ctx, AgentModules.ACTIVE);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        setModuleStatus(ctx, AgentModules.INACTIVE);
        return ctx;
    }

    @Override
    public void cancel() {}

    private void setModuleStatus(Context ctx, String status) {
        Long hostId = ContextUtils.getHostId(ctx);
        // SERVICE_TYPE must be a HostServiceType constant name; otherwise valueOf throws before
        // the agent is contacted.
        HostServiceType serviceType = HostServiceType.valueOf(ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE));
        UpdateAgentConfigRequest request = new UpdateAgentConfigRequest();
        // For BINLOG_SERVICE, the key is monagent.pipeline.binlog_service.status.
        request.addConfig(AgentModules.statusKey(serviceType), status);
        BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId).updateAgentConfig(request);
        log.info("agent module {} of host {} set {}", serviceType, hostId, status);
    }
}
