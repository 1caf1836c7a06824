/*
 * Declares the system checker operations, each keyed by host or record id. They validate and
 * initialise a host's status, read its last check and repair results, and turn a check result into
 * repair plans or repair instances. generateRepairPlans returns the ItemRepairInstance list type
 * that executeRepairPlans takes. executeRepairPlan works on a single
 * SystemCheckerRepairResultEntity.
 */
package com.veldevel.ocp.compute.checker.internal.facade;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairResultEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.internal.model.CheckResult;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairInstance;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.checker.internal.model.SystemCheckerStatusInfo;

import java.util.List;

/**
 * Status, check results, repair plans and repair results of the system checker.
 */
public interface SystemCheckerHelper {

    boolean validateStatus(Long hostId, OperationType opType);

    SystemCheckerStatusEntity initSystemCheckerStatus(Long hostId, Long lastCheckRecordId, OperationType opType);

    CheckResult getLastCheckResult(Long hostId);

    RepairResult getLastRepairResult(Long hostId);

    List<ItemRepairInstance> generateRepairPlans(CheckResult checkResult);

    List<String> generateRepairInstances(Long recordId, CheckResult checkResult);

    boolean executeRepairPlans(Long hostId, Long recordId, List<ItemRepairInstance> itemRepairInstances);

    boolean executeRepairPlan(Long hostId, SystemCheckerRepairResultEntity repairResultEntity);

    /**
     * Takes a check item id, the same key that RepairMethodsHelper.getItemRepairPlan looks plans
     * up by.
     */
    ItemRepairPlan getMatchedItemRepairPlan(Long checkItemId);

    SystemCheckerStatusInfo getStatus(SystemCheckerStatusEntity statusEntity);
}
