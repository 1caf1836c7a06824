/*
 * Starts or stops one named service on a host through that host's agent, choosing the call from
 * the opType parameter. A returned call counts as repaired, and an exception becomes a failed
 * result that carries its message.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.ServiceRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairService implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String getClassName() {
        return RepairService.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        // repair dereferences this factory directly, so it must be set before the first call.
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    /**
     * parameterMap:
     * name : one service name
     * opType: [start|stop]
     */
    @Override
    public RepairResult.ItemRepairResult repair(Long hostId, Map parametersMap) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ServiceRequest req = null;
        // Missing keys become the text "null" through String.valueOf, so a missing name is sent as
        // a service named "null".
        String name = String.valueOf(parametersMap.get("name"));
        String opType = String.valueOf(parametersMap.get("opType"));
        try {
            req = ServiceRequest.builder().serviceName(name).build();
            // The comparison is exact and case-sensitive; any other opType, for example "restart"
            // or "Start", makes no agent call and still falls through to repaired true.
            if (opType.equals("start")) {
                agentExecutor.startService(req);
            } else if (opType.equals("stop")) {
                agentExecutor.stopService(req);
            }
        } catch (Exception e) {
            // name and opType are logged so that a failure can be traced to the exact request.
            log.error("repair service: {} (opType:{}) failed: {}", name, opType, e.getMessage());
            return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(e.getMessage()).build();
        }
        return RepairResult.ItemRepairResult.builder().repaired(true).build();
    }
}
