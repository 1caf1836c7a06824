package com.veldevel.ocp.compute.checker.internal.facade;

import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;

import java.util.Map;

/**
 * One way of repairing a check item on a host through its agent. Repair plans name the method by
 * {@link #getClassName()}; the parameters are the plan's JSON parameters.
 */
public interface RepairMethod {

    String getClassName();

    void setRemoteExecutorFactory(RemoteExecutorFactory remoteExecutorFactory);

    RepairResult.ItemRepairResult repair(Long hostId, Map<String, Object> parametersMap);
}
