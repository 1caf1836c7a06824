/*
 * Runs one item's repair inside a host repair workflow and undoes that repair on rollback. Both
 * run and rollback first load the helper and repository beans, then read the host id, checker
 * record id and subtask instance name from the context. They use the record id and subtask name to
 * load this item's stored repair row. run passes that row to the helper's repair execution and
 * sends the outcome to ExceptionUtils.unExpected. rollback re-applies the plan's rollback method,
 * but only for items marked repaired that have one.
 */
package com.veldevel.ocp.compute.checker.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairResultEntity;
import com.veldevel.ocp.compute.checker.internal.helper.SystemCheckerHelperImpl;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRepairResultRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RepairCheckItemTask implements Subtask {
    private SystemCheckerHelperImpl systemCheckerHelper;
    private SystemCheckerRepairResultRepository repairResultRepository;

    @Override
    public boolean disregardable() {
        return true;
    }

    @Override
    public String getName() {
        return "Repair system task";
    }

    @Override
    public int getDefaultTimeout() {
        return 7200;
    }

    @Override
    public Context run(Context context) {
        init();
        // The subtask instance name doubles as the check item key: together with the record id it
        // selects this step's repair row.
        String subtaskName = ContextUtils.getContextValue(context, ContextKey.SUB_TASK_INSTANCE_NAME);
        Long hostId = ContextUtils.getContextLongValue(context, ContextKey.HOST_ID);
        Long recordId = ContextUtils.getContextLongValue(context, ContextKey.SYSTEM_CHECKER_RECORD_ID);
        SystemCheckerRepairResultEntity repairResultEntity =
            repairResultRepository.findByRecordIdAndCheckItem(recordId, subtaskName);
        // Starts false so an exception from the repair leaves the failure outcome in place rather
        // than success.
        Boolean isRepaired = false;
        try {
            isRepaired = systemCheckerHelper.executeRepairPlan(hostId, repairResultEntity);
        } catch (Exception e) {
            // Only the exception message is logged; the failure reaches the workflow through the
            // check below, not by rethrowing.
            log.error("hostId:{}, recordId: {}, executeRepairPlan failed:{}", hostId, recordId, e.getMessage());
        }
        ExceptionUtils.unExpected(isRepaired,
                "Failed to repair host, host id: " + hostId + ", item: " + subtaskName, "Please see the log for details");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        init();
        Long hostId = ContextUtils.getContextLongValue(context, ContextKey.HOST_ID);
        Long recordId = ContextUtils.getContextLongValue(context, ContextKey.SYSTEM_CHECKER_RECORD_ID);
        String subtaskName = ContextUtils.getContextValue(context, ContextKey.SUB_TASK_INSTANCE_NAME);
        SystemCheckerRepairResultEntity repairResultEntity =
            repairResultRepository.findByRecordIdAndCheckItem(recordId, subtaskName);

        ItemRepairPlan repairPlan = systemCheckerHelper.getMatchedItemRepairPlan(repairResultEntity.getCheckItemId());
        // A null repaired flag counts as not repaired, because only Boolean.TRUE passes; such
        // items and plans without a rollback method are skipped.
        if (repairPlan.getRollbackRepairMethod() == null || !Boolean.TRUE.equals(repairResultEntity.getRepaired())) {
            log.info("No need to(didn't repaired or rollback not supported) rollback check item: {}.",
                    repairResultEntity.getCheckItem());
            return context;
        }
        // The rollback parameters are stored as JSON and parsed into a mutable map so one entry
        // can be overwritten.
        Map<String, Object> repairParam = JsonUtils.fromJson(repairPlan.getRollbackParameters(), Map.class);
        // restore the configuration recorded before the repair
        if(repairPlan.getRollbackReplaceField() != null && !repairPlan.getRollbackReplaceField().isEmpty()) {
            // Map.replace changes the value only if the key already exists in the parsed
            // parameters; an absent key leaves the map untouched. For example, with field "value"
            // present, its value becomes the current config recorded on the row.
            repairParam.replace(repairPlan.getRollbackReplaceField(), repairResultEntity.getCurrentConfig());
        }

        RepairResult.ItemRepairResult itemRepairResult =
                repairPlan.getRollbackRepairMethod().repair(hostId, repairParam);
        // The rollback outcome is only logged, so a failed rollback does not fail this step.
        log.info("rollback check item:{}, result:{}, err:{}", repairResultEntity.getCheckItem(),
                itemRepairResult.isRepaired(), itemRepairResult.getErrorMessage());
        return context;
    }

    @Override
    public void cancel() {

    }

    // subtasks are not Spring-managed, so dependencies are looked up from the context
    private void init() {
        // Called at the start of both run and rollback, so the fields are set before any use
        // regardless of which entry point runs first.
        this.systemCheckerHelper = BeanUtils.getBean(SystemCheckerHelperImpl.class);
        this.repairResultRepository = BeanUtils.getBean(SystemCheckerRepairResultRepository.class);
    }
}
