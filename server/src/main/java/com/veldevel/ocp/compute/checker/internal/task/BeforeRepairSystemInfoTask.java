/*
 * Prepares a host for repair by switching its checker status row to the REPAIR stage with status
 * REPAIRING, and by linking the repair record both ways. The status row gets lastRepairRecordId,
 * and the record gets the running task instance id as its taskId. Each of the two updates is saved
 * and flushed on its own, and any exception from one is logged and rethrown, so the task fails.
 * rollback rebuilds the CHECK-stage status from the host's last check result instead of keeping
 * REPAIRING.
 */
package com.veldevel.ocp.compute.checker.internal.task;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerRecordEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatus;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatusCategory;
import com.veldevel.ocp.compute.checker.internal.helper.SystemCheckerHelperImpl;
import com.veldevel.ocp.compute.checker.internal.model.CheckResult;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRecordRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BeforeRepairSystemInfoTask implements Subtask {

    /**
     * These fields are filled by init at the start of both run and rollback. Only rollback uses
     * the helper.
     */
    private SystemCheckerHelperImpl systemCheckerHelper;
    private SystemCheckerRecordRepository recordRepository;
    private SystemCheckerStatusRepository statusRepository;

    @Override
    public String getName() {
        return "Repair system task";

    }

    @Override
    public int getDefaultTimeout() {
        return 2 * 60 * 60;
    }

    @Override
    public Context run(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        Long recordId = ContextUtils.getContextLongValue(c, ContextKey.SYSTEM_CHECKER_RECORD_ID);
        // The status row is saved and flushed before the record is looked up. If the record step
        // below then fails, the host already shows REPAIRING, and only rollback moves it back.
        try {
            Optional<SystemCheckerStatusEntity> statusEntityOpt = statusRepository.findByHostId(hostId);
            ExceptionUtils.require(statusEntityOpt.isPresent(), ErrorCodes.COMMON_UNEXPECTED,
                    String.format("get status by hostId:%s failed", hostId));
            SystemCheckerStatusEntity statusEntity = statusEntityOpt.get();
            statusEntity.setStage(OperationType.REPAIR.getValue());
            statusEntity.setStatus(SystemCheckerStatus.REPAIRING.getValue());
            statusEntity.setLastRepairRecordId(recordId);
            statusRepository.saveAndFlush(statusEntity);
        } catch (Exception e) {
            log.error("update system checker status failed: {}", e.getMessage());
            throw e;
        }
        log.info("update system checker status successfully, hostId: {}, recordId: {}", hostId, recordId);
        // The record must already exist under the context's record id. Here it only gains the task
        // instance id from the context, which links the record to the running task.
        try {
            Optional<SystemCheckerRecordEntity> recordEntityOpt = recordRepository.findById(recordId);
            ExceptionUtils.require(recordEntityOpt.isPresent(), ErrorCodes.COMMON_UNEXPECTED,
                    String.format("get record by recordId:%s failed", recordId));
            SystemCheckerRecordEntity recordEntity = recordEntityOpt.get();
            recordEntity.setTaskId(c.getLong(ContextKey.TASK_INSTANCE_ID));
            recordRepository.saveAndFlush(recordEntity);
        } catch (Exception e) {
            log.error("update system checker record(task_id) failed: {}, hostId: {}, recordId: {}",
                    e.getMessage(), hostId, recordId);
            throw e;
        }
        log.info("update system checker record successfully, hostId: {}, recordId: {}", hostId, recordId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        CheckResult checkResult = systemCheckerHelper.getLastCheckResult(hostId);
        if (checkResult == null) {
            log.error("rollback getLastCheckResult by hostId:{} failed", hostId);
            return c;
        }
        // a negative risky count marks a failed check
        SystemCheckerStatusCategory checkedStatusCategory = SystemCheckerStatusCategory.PASSED;
        // A risky count above zero gives RISKY, below zero FAILED, and exactly zero leaves PASSED.
        // For example, a last result with 3 risky items restores the CHECK status for the RISKY
        // category.
        if (checkResult.getRiskyCount() > 0) {
            checkedStatusCategory = SystemCheckerStatusCategory.RISKY;
        }
        if (checkResult.getRiskyCount() < 0) {
            checkedStatusCategory = SystemCheckerStatusCategory.FAILED;
        }

        // Both lookups, the last check result and then the status row, return early without
        // saving. So a missing row leaves the status as run left it.
        Optional<SystemCheckerStatusEntity> statusEntityOptional = statusRepository.findByHostId(hostId);
        if (!statusEntityOptional.isPresent()) {
            log.error("rollback get status by hostId:{} failed", hostId);
            return c;
        }
        SystemCheckerStatusEntity statusEntity = statusEntityOptional.get();
        statusEntity.setStage(OperationType.CHECK.getValue());
        // The status is derived for the CHECK operation, whatever operation the context carries,
        // because this rollback returns the host to the check stage.
        statusEntity.setStatus(SystemCheckerStatus.getByOperation(OperationType.CHECK,
                checkedStatusCategory).toString());
        statusRepository.saveAndFlush(statusEntity);
        return c;
    }

    @Override
    public void cancel() {

    }

    private void init() {
        systemCheckerHelper = BeanUtils.getBean(SystemCheckerHelperImpl.class);
        recordRepository = BeanUtils.getBean(SystemCheckerRecordRepository.class);
        statusRepository = BeanUtils.getBean(SystemCheckerStatusRepository.class);
    }
}
