/*
 * Starts system-checker workflows for a host and turns stored check and repair results into report
 * objects. Each public start method first asks the helper whether the host's status allows the
 * operation and returns null when it does not. Otherwise it fills a Context with the host id and
 * operation (plus product types for checks) and submits a manual task built from a TemplateBuilder
 * chain. Repair runs also create a checker record, have the helper generate per-item repair rows
 * from the last check result, and chain a before step, one repair step per item and an after step.
 * The report, status and ignore methods read or write the repositories directly.
 */
package com.veldevel.ocp.compute.checker.service;

import com.veldevel.ocp.compute.checker.SystemCheckerService;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerRecordEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.ProductType;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatus;
import com.veldevel.ocp.compute.checker.internal.helper.SystemCheckerHelperImpl;
import com.veldevel.ocp.compute.checker.internal.model.CheckResult;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairInstance;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.checker.internal.model.SystemCheckerStatusInfo;
import com.veldevel.ocp.compute.checker.internal.task.AfterRepairSystemInfoTask;
import com.veldevel.ocp.compute.checker.internal.task.BeforeRepairSystemInfoTask;
import com.veldevel.ocp.compute.checker.internal.task.CheckSystemInfoTask;
import com.veldevel.ocp.compute.checker.internal.task.GenerateRepairPlanInstancesTask;
import com.veldevel.ocp.compute.checker.internal.task.RepairCheckItemTask;
import com.veldevel.ocp.compute.checker.model.CheckSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RepairSystemInfoReport;
import com.veldevel.ocp.compute.checker.model.RiskyItem;
import com.veldevel.ocp.compute.checker.model.StatusInfo;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRecordRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.core.i18n.InternationalizationParser;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class SystemCheckerServiceImpl implements SystemCheckerService {
    @Autowired
    private SystemCheckerHelperImpl systemCheckerHelper;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private SystemCheckerStatusRepository statusRepository;
    @Autowired
    private SystemCheckerRecordRepository recordRepository;

    @Override
    public TaskInstance checkSystemInfo(Long hostId, List<ProductType> productTypes) {
        // A disallowed status yields null instead of a task, so callers must handle a null result.
        if (!systemCheckerHelper.validateStatus(hostId, OperationType.CHECK)) {
            return null;
        }

        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.SYSTEM_CHECKER_OPERATION, OperationType.CHECK.getValue());
        // Product types travel through the context as strings, not enum values.
        context.putList(ContextKey.SYSTEM_CHECKER_PRODUCT_TYPE, ProductType.toStringList(productTypes));
        TemplateBuilder templateBuilder = new TemplateBuilder().name("Check system info")
                .andThen(new CheckSystemInfoTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Unlike the overridden entry points, this method does no status validation; repairSystem and
     * generateRepairPlanInstances check the status before calling it, a direct caller does not.
     */
    public TaskInstance baseRepairSystemInfo(Long hostId, OperationType operationType) {
        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.SYSTEM_CHECKER_OPERATION, operationType.getValue());
        // The last check result drives both the product types stored on the new record and which
        // items get repair rows.
        CheckResult checkResult = systemCheckerHelper.getLastCheckResult(hostId);
        // saveAndFlush makes the generated id available immediately, since it is needed both in
        // the context and as the key for the repair rows created next.
        SystemCheckerRecordEntity recordEntity = recordRepository.saveAndFlush(
                SystemCheckerRecordEntity.builder().type(operationType.getValue())
                        .productTypes(checkResult.getProductTypes()).build());
        context.put(ContextKey.SYSTEM_CHECKER_RECORD_ID, recordEntity.getId());
        // Returns the check item names that got repair rows under this record id; the order of the
        // list is the order of the repair steps.
        List<String> checkItemList = systemCheckerHelper.generateRepairInstances(recordEntity.getId(), checkResult);
        // An empty list is only logged: the workflow is still submitted, with just the before and
        // after steps.
        if (checkItemList.isEmpty()) {
            log.info("no check item to be repaired");
        }
        TemplateBuilder templateBuilder = new TemplateBuilder().name("Repair system");
        templateBuilder.andThen("Before repair system", new BeforeRepairSystemInfoTask());
        for (String checkItem : checkItemList) {
            // The same task class is used for every item; each instance tells its item apart only
            // by its subtask instance name, which it combines with the record id from the context
            // to find its repair row.
            templateBuilder.andThen(InternationalizationParser.getDefaultContent(checkItem), new RepairCheckItemTask());
        }
        templateBuilder.andThen("After repair system", new AfterRepairSystemInfoTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Override
    public TaskInstance repairSystem(Long hostId) {
        if (!systemCheckerHelper.validateStatus(hostId, OperationType.REPAIR)) {
            return null;
        }
        return baseRepairSystemInfo(hostId, OperationType.REPAIR);
    }
    @Override
    public TaskInstance generateRepairPlanInstances(Long hostId, OperationType opType) {
        if (!systemCheckerHelper.validateStatus(hostId, opType)) {
            return null;
        }
        // The given operation type is used both for the status check and as the type stored on the
        // new record.
        return baseRepairSystemInfo(hostId, opType);
    }

    @Override
    public TaskInstance checkAndRepairSystemInfo(Long hostId, List<ProductType> productTypes) {
        if (!systemCheckerHelper.validateStatus(hostId, OperationType.CHECK_AND_REPAIR)) {
            return null;
        }
        // Check and plan generation run in one manual task; no per-item repair steps are chained
        // here.
        TemplateBuilder templateBuilder = new TemplateBuilder().name("Check system and generate repair plan")
                .andThen(new CheckSystemInfoTask())
                .andThen(new GenerateRepairPlanInstancesTask());

        Context context = new Context();
        context.put(ContextKey.HOST_ID, hostId);
        context.put(ContextKey.SYSTEM_CHECKER_OPERATION, OperationType.CHECK_AND_REPAIR.getValue());
        context.putList(ContextKey.SYSTEM_CHECKER_PRODUCT_TYPE, ProductType.toStringList(productTypes));
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Override
    public CheckSystemInfoReport getCheckSystemInfoReport(Long hostId) {
        // The report reflects whatever the helper returns as the most recent check for the host.
        CheckResult checkResult = systemCheckerHelper.getLastCheckResult(hostId);
        return toDto(checkResult);
    }
    private CheckSystemInfoReport toDto(CheckResult checkResult) {
        CheckSystemInfoReport report = CheckSystemInfoReport.builder()
                .riskyCount(checkResult.getRiskyCount())
                .totalCheckedCount(checkResult.getTotalCheckedCount())
                .build();
        List<RiskyItem> riskyItems = new ArrayList<>();
        // Every item check result becomes a RiskyItem with no filtering here, and the item's value
        // is reported as its current config.
        for (CheckResult.ItemCheckResult itemCheckResult: checkResult.getItemCheckResults()) {
            riskyItems.add(toDto(itemCheckResult));
        }
        report.setRiskyItems(riskyItems);
        return report;
    }

    private RiskyItem toDto(CheckResult.ItemCheckResult itemResult) {
        return RiskyItem.builder().checkItem(itemResult.getCheckItem())
                .repairable(itemResult.getRepairable())
                .repairDescription(itemResult.getRepairDescription())
                .currentConfig(itemResult.getValue())
                .build();
    }

    @Override
    public RepairSystemInfoReport getRepairSystemInfoReport(Long hostId) {
        RepairResult repairResult = systemCheckerHelper.getLastRepairResult(hostId);
        return toDto(repairResult);
    }
    private RepairSystemInfoReport toDto(RepairResult repairResult) {
        // Only riskyCount is set; unlike the check report, no total checked count is filled in.
        RepairSystemInfoReport report = RepairSystemInfoReport.builder()
                .riskyCount(repairResult.getRiskyCount())
                .build();
        List<RiskyItem> riskyItems = new ArrayList<>();
        for (RepairResult.ItemRepairResult itemRepairResult: repairResult.getItemRepairResults()) {
            riskyItems.add(toDto(itemRepairResult));
        }
        report.setRiskyItems(riskyItems);
        return report;
    }

    private RiskyItem toDto(RepairResult.ItemRepairResult itemResult) {
        // Description and repairable come from the item's repair plan, while check item and
        // current config come from the repair instance; the result's own repaired flag is not
        // copied.
        ItemRepairInstance itemRepairInstance = itemResult.getItemRepairInstance();
        ItemRepairPlan repairPlan = itemRepairInstance.getRepairPlan();
        return RiskyItem.builder().checkItem(itemRepairInstance.getCheckItem())
                .repairDescription(repairPlan.getDescription())
                .currentConfig(itemRepairInstance.getCurrentConfig())
                .repairable(repairPlan.getRepairable())
                .build();
    }
    @Override
    public boolean ignoreSystemChecker(Long hostId) {
        Optional<SystemCheckerStatusEntity> statusEntityOption = statusRepository.findByHostId(hostId);
        // Acts as an upsert: a host with no status row gets a new entity holding only its host id.
        SystemCheckerStatusEntity statusEntity = statusEntityOption.orElseGet(
                () -> SystemCheckerStatusEntity.builder().hostId(hostId).build());
        // Status and stage are both set to the IGNORED value.
        statusEntity.setStatus(SystemCheckerStatus.IGNORED.getValue());
        statusEntity.setStage(SystemCheckerStatus.IGNORED.getValue());
        statusRepository.saveAndFlush(statusEntity);
        // Always returns true; a failure in the save surfaces as an exception instead.
        return true;
    }

    @Override
    public StatusInfo getStatusByHostId(SystemCheckerStatusEntity statusEntity) {
        // The helper turns the entity into status info, and this class only maps the fields onto
        // the outgoing DTO.
        return toDto(systemCheckerHelper.getStatus(statusEntity));
    }
    private StatusInfo toDto(SystemCheckerStatusInfo info) {
        return StatusInfo.builder().status(info.getStatus())
                .taskId(info.getTaskId())
                .riskyCount(info.getRiskyCount())
                .productTypes(info.getProductTypes())
                .build();
    }

    @Override
    public Map<Long, SystemCheckerStatusEntity> getSystemCheckerStatus(List<Long> hostIds) {
        // Hosts without a status row are simply absent from the map; Collectors.toMap throws
        // IllegalStateException if two rows share a host id.
        return statusRepository.findByHostIdIn(hostIds).stream().collect(Collectors
                .toMap(SystemCheckerStatusEntity::getHostId, t -> t));
    }
}
