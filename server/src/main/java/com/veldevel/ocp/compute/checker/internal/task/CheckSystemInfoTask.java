/*
 * Runs a system check on a host for each requested product type and turns the results into one
 * overall checker status. run first saves a CHECK-type record with the task instance id and the
 * joined product types. It then asks the helper to initialize the host's status row against that
 * record. For each product with an inspection tag, it starts a systematic inspection and writes
 * one check-result row through updateCheckResult, which maps the report to a per-product status.
 * getOverallCheckerStatus then folds these per-product statuses into the status saved on the
 * host's row. rollback resets the row to UNINITIALIZED with no stage.
 */
package com.veldevel.ocp.compute.checker.internal.task;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerCheckResultEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerRecordEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatus;
import com.veldevel.ocp.compute.checker.internal.constants.SystemCheckerConstant;
import com.veldevel.ocp.compute.checker.internal.helper.SystemCheckerHelperImpl;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerCheckResultRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRecordRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.inspection.InspectionReportService;
import com.veldevel.ocp.inspection.InspectionScheduleService;
import com.veldevel.ocp.inspection.enums.InspectionObjectType;
import com.veldevel.ocp.inspection.enums.InspectionTaskState;
import com.veldevel.ocp.inspection.model.InspectionReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckSystemInfoTask implements Subtask {
    /**
     * All six collaborators are looked up from the bean container by init, which run and rollback
     * call before using any of them.
     */
    private InspectionReportService inspectionReportService;
    private InspectionScheduleService inspectionScheduleService;
    private SystemCheckerStatusRepository statusRepository;
    private SystemCheckerRecordRepository recordRepository;
    private SystemCheckerCheckResultRepository checkResultRepository;
    private SystemCheckerHelperImpl systemCheckerHelper;

    @Override
    public String getName() {
        return "Check system task";
    }

    @Override
    public int getDefaultTimeout() {
        // 300 on the same scale as the repair tasks' 2 * 60 * 60.
        return 300;
    }

    @Override
    public Context run(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        OperationType op = OperationType.fromValue(c.get(ContextKey.SYSTEM_CHECKER_OPERATION));
        Long taskInstanceId = c.getLong(ContextKey.TASK_INSTANCE_ID);
        List<ProductType> productTypes = ProductType.fromValues(c.getList(ContextKey.SYSTEM_CHECKER_PRODUCT_TYPE));
        // The record id returned by this save ties the status row and every check-result row
        // written below to this run.
        SystemCheckerRecordEntity recordEntity = this.recordRepository.saveAndFlush(SystemCheckerRecordEntity.builder()
                .type(OperationType.CHECK.getValue())
                .taskId(taskInstanceId)
                .productTypes(String.join(",", ProductType.toStringList(productTypes)))
                .build());
        SystemCheckerStatusEntity statusEntity = systemCheckerHelper
                .initSystemCheckerStatus(hostId, recordEntity.getId(), op);

        // A product type appears in this map only if it was actually inspected. Skipped products
        // never reach getOverallCheckerStatus.
        Map<ProductType, SystemCheckerStatus> productTypeStatusMap = new HashMap<>();
        for (ProductType productType : productTypes) {
            Long reportId = null;
            SystemCheckerStatus systemCheckerStatus;
            try {
                Long tagId = getInspectionTagId(productType);
                // products without an inspection tag are skipped
                if (tagId == null) {
                    continue;
                }
                // The returned report id is kept in the outer variable, so the failure path can
                // still record it if a later step throws.
                reportId = inspectionScheduleService.systematicInspect(InspectionObjectType.HOST, hostId, tagId);
                systemCheckerStatus = updateCheckResult(recordEntity.getId(), reportId, true);
            } catch (Exception e) {
                // Every failure in the try ends here: an unsupported product type, an inspection
                // that throws, or a failing update. The result row is then written with whatever
                // report id was obtained, possibly null, and the product counts as CHECK_FAILED.
                systemCheckerStatus = updateCheckResult(recordEntity.getId(), reportId, false);
            }
            productTypeStatusMap.put(productType, systemCheckerStatus);
        }
        statusEntity.setStatus(getOverallCheckerStatus(productTypeStatusMap, op).getValue());
        statusRepository.saveAndFlush(statusEntity);
        return c;
    }

    /**
     * Any failed product outranks risky ones, and risky outranks passed. For example, {OCEANBASE:
     * CHECKED_AND_RISKY, OB_PROXY: CHECK_FAILED} gives CHECK_FAILED. Risky results under
     * CHECK_AND_REPAIR become CHECKED_AND_RISKY_AND_WAIT_REPAIR. An empty map, such as a
     * BINLOG-only request, gives CHECK_PASSED.
     */
    SystemCheckerStatus getOverallCheckerStatus(Map<ProductType, SystemCheckerStatus> productTypeStatusMap,
                                                OperationType op) {
        long failedCount = productTypeStatusMap.values().stream().filter(value ->
                value.equals(SystemCheckerStatus.CHECK_FAILED)).count();
        long checkAndRiskyCount = productTypeStatusMap.values().stream().filter(value ->
                value.equals(SystemCheckerStatus.CHECKED_AND_RISKY)).count();
        if (failedCount > 0) {
            return SystemCheckerStatus.CHECK_FAILED;
        }
        if (checkAndRiskyCount > 0) {
            if (op.equals(OperationType.CHECK_AND_REPAIR)) {
                return SystemCheckerStatus.CHECKED_AND_RISKY_AND_WAIT_REPAIR;
            }
            return SystemCheckerStatus.CHECKED_AND_RISKY;
        }
        return SystemCheckerStatus.CHECK_PASSED;
    }

    /**
     * Returning null means the product has no inspection and is skipped. Any type not listed here
     * throws, which run turns into a CHECK_FAILED entry.
     */
    Long getInspectionTagId(ProductType productType) {
        switch (productType) {
            case OCEANBASE:
                return SystemCheckerConstant.INSPECTION_OCEANBASE_TAG_ID;
            case OB_PROXY:
                return SystemCheckerConstant.INSPECTION_OBPROXY_TAG_ID;
            case BINLOG:
                // BINLOG has no inspection tag, so run skips it.
                return null;
            default:
                throw new RuntimeException("unsupported product type");
        }
    }

    /**
     * needCheckRiskyCount is false only on run's failure path. That path always yields
     * CHECK_FAILED and stores a risky count of 0.
     */
    private SystemCheckerStatus updateCheckResult(Long recordId, Long reportId, boolean needCheckRiskyCount) {
        // The row is saved first with only the report and record ids. The risky count is set and
        // saved again after the report has been read.
        SystemCheckerCheckResultEntity checkResultEntity = checkResultRepository.saveAndFlush(
                SystemCheckerCheckResultEntity.builder()
                        .reportId(reportId)
                        .recordId(recordId)
                        .build());
        int riskyCount = 0;
        SystemCheckerStatus retCheckedStatus = SystemCheckerStatus.CHECK_PASSED;
        if (needCheckRiskyCount) {
            InspectionReport inspectionReport = null;
            try {
                inspectionReport = inspectionReportService.getInspectionReportById(reportId);
            } catch (Exception e) {
                retCheckedStatus = SystemCheckerStatus.CHECK_FAILED;
            }
            // A report that cannot be read, or whose task did not end SUCCESSFUL, gives
            // CHECK_FAILED with a count of 0. Otherwise the count is the sum of the three risk
            // levels: high 1 + medium 2 + low 0 = 3, which gives CHECKED_AND_RISKY.
            if (inspectionReport != null && inspectionReport.taskState.equals(InspectionTaskState.SUCCESSFUL)) {
                riskyCount = inspectionReport.highRiskCount
                        + inspectionReport.mediumRiskCount
                        + inspectionReport.lowRiskCount;
                if (riskyCount != 0) {
                    retCheckedStatus = SystemCheckerStatus.CHECKED_AND_RISKY;
                }
            } else {
                retCheckedStatus = SystemCheckerStatus.CHECK_FAILED;
            }
        } else {
            retCheckedStatus = SystemCheckerStatus.CHECK_FAILED;
        }
        checkResultEntity.setRiskyCount(riskyCount);
        checkResultRepository.saveAndFlush(checkResultEntity);
        return retCheckedStatus;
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
        // Clearing the stage and setting UNINITIALIZED returns the host to its state before any
        // check. A missing row is only logged.
        statusEntity.setStage(null);
        statusEntity.setStatus(SystemCheckerStatus.UNINITIALIZED.toString());
        statusRepository.saveAndFlush(statusEntity);
        return c;
    }

    @Override
    public void cancel() {

    }

    private void init() {
        inspectionReportService = BeanUtils.getBean(InspectionReportService.class);
        inspectionScheduleService = BeanUtils.getBean(InspectionScheduleService.class);
        statusRepository = BeanUtils.getBean(SystemCheckerStatusRepository.class);
        recordRepository = BeanUtils.getBean(SystemCheckerRecordRepository.class);
        checkResultRepository = BeanUtils.getBean(SystemCheckerCheckResultRepository.class);
        systemCheckerHelper = BeanUtils.getBean(SystemCheckerHelperImpl.class);
    }
}
