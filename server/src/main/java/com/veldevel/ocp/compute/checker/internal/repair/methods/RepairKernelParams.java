/*
 * Sets one kernel parameter on a host through its agent. It builds a SetKernelParamRequest from
 * the paramKey and paramValue entries and sends it through an agent executor created by the
 * injected factory. A normal return from the agent means repaired. An exception means unrepaired,
 * with the exception message attached.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult.ItemRepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.SetKernelParamRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepairKernelParams implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String getClassName() {
        return RepairKernelParams.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory factory) {
        this.remoteExecutorFactory = factory;
    }

    @Override
    public ItemRepairResult repair(Long hostId, Map<String, Object> parametersMap) {
        // Missing entries become the text "null" through String.valueOf, so a map with no paramKey
        // still sends a request whose key is "null".
        String paramKey = String.valueOf(parametersMap.get("paramKey"));
        // The remote executor factory must be set first, and errors from creating the executor are
        // not caught here.
        AgentExecutor agentExecutor = this.remoteExecutorFactory.createAgentExecutor(hostId);
        SetKernelParamRequest req = SetKernelParamRequest.builder()
                .paramKey(paramKey)
                .paramValue(String.valueOf(parametersMap.get("paramValue")))
                .build();
        try {
            agentExecutor.setKernelParam(req);
        } catch (Exception e) {
            log.error("repair kernel param: {} failed: {}", paramKey, e.getMessage());
            return ItemRepairResult.builder()
                    .repaired(false)
                    .errorMessage(e.getMessage())
                    .build();
        }
        return ItemRepairResult.builder()
                .repaired(true)
                .build();
    }
}
