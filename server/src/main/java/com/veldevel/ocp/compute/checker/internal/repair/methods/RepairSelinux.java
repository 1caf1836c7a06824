/*
 * Sets the SELinux state on one host by passing the map's state value to that host's agent, and
 * reports repaired when the call returns or not repaired with the exception message when it
 * throws.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.SetSelinuxRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairSelinux implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String getClassName() {
        return RepairSelinux.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        // repair dereferences this factory directly, so it must be set before the first call.
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    /**
     * parameterMap:
     * state: the selinux state to set
     */
    @Override
    public RepairResult.ItemRepairResult repair(Long hostId, Map parametersMap) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // A missing state key becomes the text "null" through String.valueOf and is sent
        // unchanged.
        SetSelinuxRequest req =
            SetSelinuxRequest.builder().state(String.valueOf(parametersMap.get("state"))).build();
        try {
            // The return value is ignored, so only an exception marks the repair as failed.
            agentExecutor.setSelinux(req);
        } catch (Exception e) {
            log.error("repair selinux failed: {}", e.getMessage());
            return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(e.getMessage()).build();
        }
        return RepairResult.ItemRepairResult.builder().repaired(true).build();
    }
}
