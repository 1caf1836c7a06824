/*
 * Repairs a host's clock source through the host agent. It reads sourceType from the parameters,
 * replaces it for hosts that are not x86_64, and sends a SetClockSourceRequest through an agent
 * executor obtained from the remote executor factory. The factory must be set before repair runs,
 * either by the builder or through setRemoteExecutorFactory. An exception from the agent call
 * becomes an unrepaired result that carries the exception message, and a normal return becomes a
 * repaired result.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult.ItemRepairResult;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.SetClockSourceRequest;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepairClockSource implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    private HostService hostService;

    public static final int MAX_SLEEP_COUNT = 20;

    @Override
    public String getClassName() {
        return RepairClockSource.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory factory) {
        this.remoteExecutorFactory = factory;
    }

    @Override
    public ItemRepairResult repair(Long hostId, Map parametersMap) {
        // String.valueOf turns a missing sourceType entry into the text "null", which is then sent
        // unless the host override below replaces it.
        String sourceType = String.valueOf(parametersMap.get("sourceType"));
        // The host service is fetched from the bean context on every call, so a value set through
        // the builder is replaced here.
        this.hostService = BeanUtils.getBean(HostService.class);
        Host host = hostService.findHost(hostId);
        // non-x86 hosts always use the architecture counter as clock source
        if (!host.getArchitecture().equals("x86_64")) {
            sourceType = "arch_sys_counter";
        }
        // A null factory fails here, before the try block, so the caller gets the exception rather
        // than an unrepaired result.
        AgentExecutor agentExecutor = this.remoteExecutorFactory.createAgentExecutor(hostId);
        SetClockSourceRequest req = SetClockSourceRequest.builder()
                .sourceType(sourceType)
                .build();
        try {
            agentExecutor.setClockSource(req);
            log.info("set clock source to {}", sourceType);
        } catch (Exception e) {
            log.error("set clock source to {} failed: {}", sourceType, e.getMessage());
            // The failure result carries only the flag and the message, and its item instance
            // stays null.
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
