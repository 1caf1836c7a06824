/*
 * Changes the transparent huge page option on one host through its agent, optionally marking the
 * request as a reset. It reports repaired when the call returns, or not repaired with the
 * exception message when it throws.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.SetTHPRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepairTHP implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String getClassName() {
        return RepairTHP.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory) {
        // repair dereferences this factory directly, so it must be set before the first call.
        this.remoteExecutorFactory = remoteExecutorFactory;
    }

    /**
     * parameterMap:
     * newOption: the thp option to set
     * isReset: optional reset flag
     */
    @Override
    public RepairResult.ItemRepairResult repair(Long hostId, Map parametersMap) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // A missing newOption key becomes the text "null" through String.valueOf and is sent
        // unchanged.
        SetTHPRequest req =
            SetTHPRequest.builder().newOption(String.valueOf(parametersMap.get("newOption"))).build();
        // The reset flag is set only when the key is present; the Boolean cast runs outside the
        // try block, so a non-Boolean value throws ClassCastException to the caller.
        if (parametersMap.containsKey("isReset")) {
            req.setReset((Boolean) parametersMap.get("isReset"));
        }

        try {
            // The return value is ignored, so only an exception marks the repair as failed.
            agentExecutor.setTHP(req);
        } catch (Exception e) {
            log.error("repair thp failed: {}", e.getMessage());
            return RepairResult.ItemRepairResult.builder().repaired(false).errorMessage(e.getMessage()).build();
        }
        return RepairResult.ItemRepairResult.builder().repaired(true).build();
    }
}
