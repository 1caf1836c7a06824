/*
 * Declares the operations that check and repair a host's system settings and read back their
 * outcome. The check, plan, repair and combined check-and-repair calls start work and return a
 * task engine TaskInstance instead of a finished result. Reports and status rows are read
 * separately.
 */
package com.veldevel.ocp.compute.checker;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.StatusInfo;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;
import java.util.Map;

/**
 * Check, repair and plan calls return a task engine TaskInstance. The latest reports are fetched
 * afterwards by host id through the two report getters.
 */
public interface SystemCheckerService {
    TaskInstance checkSystemInfo(Long hostId, List<ProductType> productTypes);

    TaskInstance repairSystem(Long hostId);

    TaskInstance generateRepairPlanInstances(Long hostId, OperationType operationType);

    TaskInstance checkAndRepairSystemInfo(Long hostId, List<ProductType> productTypes);

    CheckSystemInfoReport getCheckSystemInfoReport(Long hostId);

    RepairSystemInfoReport getRepairSystemInfoReport(Long hostId);

    boolean ignoreSystemChecker(Long hostId);

    /**
     * Turns one stored status row into a StatusInfo; the batch lookup below returns such rows in a
     * map keyed by Long ids.
     */
    StatusInfo getStatusByHostId(SystemCheckerStatusEntity e);

    Map<Long, SystemCheckerStatusEntity> getSystemCheckerStatus(List<Long> hostIdList);
}
