/*
 * Settles a host's system checker status once a repair has finished, by reading every repair
 * result stored under the record id from the task context. run picks a status from the operation
 * type and a result category: PASSED when no result is unrepaired, RISKY when at least one is,
 * FAILED when reading the results throws. rollback instead moves the status back to the
 * operation's ING category. Both entry points call init first, because the repository fields are
 * looked up from the bean container rather than set at construction.
 */
package com.veldevel.ocp.compute.checker.internal.task;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairResultEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatus;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatusCategory;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRepairResultRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AfterRepairSystemInfoTask implements Subtask {

    /**
     * Both repositories are null until init runs, so any new method that touches them must call
     * init first, as run and rollback do.
     */
    private SystemCheckerStatusRepository statusRepository;
    private SystemCheckerRepairResultRepository repairResultRepository;

    @Override
    public String getName() {
        return "Repair system task";

    }

    @Override
    public int getDefaultTimeout() {
        // 2 * 60 * 60 = 7200, on the same scale where the check task returns 300 and the plan task
        // returns 5 * 60.
        return 2 * 60 * 60;
    }

    @Override
    public Context run(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        Long recordId = ContextUtils.getContextLongValue(c, ContextKey.SYSTEM_CHECKER_RECORD_ID);
        OperationType op = OperationType.fromValue(ContextUtils.getContextValue(c, ContextKey.SYSTEM_CHECKER_OPERATION));

        // RISKY is the default outcome. It is kept when any result is unrepaired and replaced by
        // PASSED or FAILED below, so the branches after the loop only have to override it.
        SystemCheckerStatus repairedStatus = SystemCheckerStatus.getByOperation(op, SystemCheckerStatusCategory.RISKY);
        boolean isAllRepaired = true;
        try {
            List<SystemCheckerRepairResultEntity> repairResultEntities =
                    repairResultRepository.findAllByRecordId(recordId);
            // The loop stops at the first unrepaired entry. For results [true, false, true] it
            // breaks on the second entry and the status stays RISKY. An empty list leaves
            // isAllRepaired true, which yields PASSED.
            for (SystemCheckerRepairResultEntity repairResultEntity : repairResultEntities) {
                if (!repairResultEntity.getRepaired()) {
                    isAllRepaired = false;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("hostId:{}, recordId: {}, executeRepairPlan failed:{}",
                    hostId, recordId, e.getMessage());
            // On a lookup failure the category switches to FAILED. isAllRepaired is cleared so the
            // PASSED branch below cannot overwrite FAILED.
            repairedStatus = SystemCheckerStatus.getByOperation(op, SystemCheckerStatusCategory.FAILED);
            isAllRepaired = false;
        }
        if (isAllRepaired) {
            repairedStatus = SystemCheckerStatus.getByOperation(op, SystemCheckerStatusCategory.PASSED);
        } else {
            log.warn("Some check items failed to be repaired on host(hostId: {}). Please see the log for details",
                    hostId);
        }
        // Unlike rollback, run does not check whether the row exists; Optional.get throws
        // NoSuchElementException when the host has no status row.
        SystemCheckerStatusEntity statusEntity = statusRepository.findByHostId(hostId).get();
        statusEntity.setStatus(repairedStatus.getValue());
        statusRepository.saveAndFlush(statusEntity);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        Optional<SystemCheckerStatusEntity> statusEntityOptional = statusRepository.findByHostId(hostId);
        if (!statusEntityOptional.isPresent()) {
            log.error("rollback get status by hostId:{} failed", hostId);
            return c;
        }
        SystemCheckerStatusEntity statusEntity = statusEntityOptional.get();
        OperationType op = OperationType.fromValue(ContextUtils.getContextValue(c, ContextKey.SYSTEM_CHECKER_OPERATION));
        // Rollback marks the operation as still in progress (the ING category) and keeps the
        // current stage. A missing status row is only logged and leaves the context unchanged.
        statusEntity.setStatus(SystemCheckerStatus.getByOperation(op, SystemCheckerStatusCategory.ING).getValue());
        statusRepository.saveAndFlush(statusEntity);
        return c;
    }

    @Override
    public void cancel() {

    }

    private void init() {
        statusRepository = BeanUtils.getBean(SystemCheckerStatusRepository.class);
        repairResultRepository = BeanUtils.getBean(SystemCheckerRepairResultRepository.class);
    }
}
