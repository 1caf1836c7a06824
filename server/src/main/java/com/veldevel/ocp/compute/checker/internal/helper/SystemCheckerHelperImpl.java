/*
 * Keeps per-host system-checker state in repositories and turns inspection output into repair
 * work. Each host has one status row that points at its latest check record and latest repair
 * record. Check results are rebuilt from inspection reports loaded by report id. Risky items are
 * matched to repair plans through a RepairMethodsHelper built at startup from the stored plans,
 * and repairs are run and their outcomes written as repair-result rows. getStatus reads either the
 * check record or the repair record, depending on the status text. init (or
 * setRepairMethodsHelper) must run before any repair plan lookup, since the helper field starts
 * out null.
 */
package com.veldevel.ocp.compute.checker.internal.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerCheckResultEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerRecordEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerRepairResultEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatus;
import com.veldevel.ocp.compute.checker.enums.SystemCheckerStatusCategory;
import com.veldevel.ocp.compute.checker.internal.facade.SystemCheckerHelper;
import com.veldevel.ocp.compute.checker.internal.model.CheckResult;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairInstance;
import com.veldevel.ocp.compute.checker.internal.model.ItemRepairPlan;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult;
import com.veldevel.ocp.compute.checker.internal.model.SystemCheckerStatusInfo;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerCheckResultRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRecordRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRepairPlanRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerRepairResultRepository;
import com.veldevel.ocp.compute.checker.repo.SystemCheckerStatusRepository;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.InternationalizationParser;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.inspection.InspectionReportService;
import com.veldevel.ocp.inspection.model.InspectionItemOverview;
import com.veldevel.ocp.inspection.model.InspectionReport;
import com.veldevel.ocp.inspection.model.InspectionReportItem;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SystemCheckerHelperImpl implements SystemCheckerHelper {

    @Autowired
    private InspectionReportService inspectionReportService;

    @Autowired
    private SystemCheckerStatusRepository statusRepository;

    @Autowired
    private SystemCheckerRecordRepository recordRepository;

    @Autowired
    private SystemCheckerCheckResultRepository checkResultRepository;

    @Autowired
    private SystemCheckerRepairPlanRepository repairPlanRepository;

    @Autowired
    private SystemCheckerRepairResultRepository repairResultRepository;

    /**
     * Lookup of repair plans by check item id, shared by every method that calls
     * getMatchedItemRepairPlan; null until init or the setter assigns it.
     */
    private RepairMethodsHelper repairMethodsHelper;

    /**
     * Replaces the helper outright, so whichever helper was assigned last answers all later plan
     * lookups, including one built by init.
     */
    public void setRepairMethodsHelper(RepairMethodsHelper helper) {
        repairMethodsHelper = helper;
    }

    @PostConstruct
    public void init() {
        // The helper is built from the list that findAll returns when the bean is initialized.
        repairMethodsHelper = new RepairMethodsHelper(repairPlanRepository.findAll());
    }

    @Override
    public boolean validateStatus(Long hostId, OperationType opType) {
        // Accepts every host and operation type; neither argument is read.
        return true;
    }

    /**
     * Initialize system checker status for a given host id. An existing status only gets its last check record id
     * updated.
     *
     * @param hostId hostId
     * @param lastCheckRecordId last check record id
     */
    @Override
    public SystemCheckerStatusEntity initSystemCheckerStatus(Long hostId, Long lastCheckRecordId,
            OperationType opType) {
        // For an existing host only the last check record id changes; its status, stage and last
        // repair record id are left as they were.
        Optional<SystemCheckerStatusEntity> statusEntityOption = statusRepository.findByHostId(hostId);
        if (statusEntityOption.isPresent()) {
            SystemCheckerStatusEntity statusEntity = statusEntityOption.get();
            statusEntity.setLastCheckRecordId(lastCheckRecordId);
            statusRepository.saveAndFlush(statusEntity);
            return statusEntity;
        }
        // A new host starts in the in-progress (ING) status of the given operation, with stage set
        // to the operation's value.
        SystemCheckerStatus status = SystemCheckerStatus.getByOperation(opType, SystemCheckerStatusCategory.ING);
        return statusRepository.saveAndFlush(SystemCheckerStatusEntity.builder().status(status.getValue())

                .hostId(hostId).lastCheckRecordId(lastCheckRecordId).stage(opType.getValue()).build());
    }

    /**
     * Carries the inspection reports of a host's latest check record together with that record's
     * comma-separated product types string.
     */
    @Data
    @Builder
    static class CheckReportInfo {
        List<InspectionReport> inspectionReports;
        String productTypes;
    }

    /**
     * @return CheckReportInfo which contains inspection reports for a specified host
     */
    private CheckReportInfo getInspectionReportByHostId(Long hostId) {
        // A host with no status row fails here with COMMON_UNEXPECTED, before any record lookup.
        Optional<SystemCheckerStatusEntity> statusEntityOptional = statusRepository.findByHostId(hostId);
        ExceptionUtils.require(statusEntityOptional.isPresent(), ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"host {} system_checker status not set", hostId});

        SystemCheckerStatusEntity statusEntity = statusEntityOptional.get();
        // getReferenceById returns a lazy JPA reference, so a missing record id surfaces only when
        // getProductTypes first touches it, as an EntityNotFoundException.
        SystemCheckerRecordEntity recordEntity = recordRepository.getReferenceById(statusEntity.getLastCheckRecordId());
        String productTypesStr = recordEntity.getProductTypes();

        List<SystemCheckerCheckResultEntity> checkResultEntityList = checkResultRepository
                .findAllByRecordId(recordEntity.getId());
        // 获取所有的reportId
        List<Long> reportIds = checkResultEntityList.stream()
                .map(SystemCheckerCheckResultEntity::getReportId).collect(Collectors.toList());
        List<InspectionReport> reports = new ArrayList<>();
        // A report that cannot be loaded is logged and skipped, so the result can hold fewer
        // reports than there are check-result rows, and later counts cover only the loaded
        // reports.
        for (Long reportId : reportIds) {
            InspectionReport inspectionReport;
            try {
                inspectionReport = inspectionReportService.getInspectionReportById(reportId);
            } catch (Exception e) {
                log.error("systemChecker get inspection report {} failed", reportId);
                continue;
            }
            reports.add(inspectionReport);
        }
        return CheckReportInfo.builder().inspectionReports(reports).productTypes(productTypesStr).build();
    }

    /**
     * Get latest check result from inspection according to host id
     */
    @Override
    @Transactional
    public CheckResult getLastCheckResult(Long hostId) {
        CheckReportInfo checkReportInfo = getInspectionReportByHostId(hostId);
        int totalCheckedCount = 0;
        int riskyCount = 0;
        CheckResult checkResult = CheckResult.builder().build();
        Set<CheckResult.ItemCheckResult> itemCheckResults = new HashSet<>();
        for (InspectionReport inspectionReport : checkReportInfo.getInspectionReports()) {
            // Counts add up across all loaded reports. For example, a report with 10 items and 1
            // high, 2 medium and 0 low risks adds 10 to the checked total and 3 to riskyCount.
            totalCheckedCount += inspectionReport.itemTotalCount;
            riskyCount += inspectionReport.highRiskCount + inspectionReport.mediumRiskCount +
                    inspectionReport.lowRiskCount;
            // Maps item id to report item so each overview can find its detail; if two report
            // items share an id, the later one wins.
            Map<Long, InspectionReportItem> itemIdInspectionReportItemMap = new HashMap<>();
            for (InspectionReportItem reportItem : inspectionReport.reportItems) {
                itemIdInspectionReportItemMap.put(reportItem.itemId, reportItem);
            }
            for (InspectionItemOverview itemOverview : inspectionReport.inspectionItems) {
                // The plan is keyed by the overview's identifier, while the report item is joined
                // through the overview's numeric id.
                ItemRepairPlan itemRepairPlan = getMatchedItemRepairPlan(itemOverview.identifier);
                InspectionReportItem reportItem = itemIdInspectionReportItemMap.get(itemOverview.id);
                log.info("repairPlan:{}, itemOverview:{}", itemRepairPlan, itemOverview);
                // An item whose report has no level is treated as passing and left out. Every item
                // that is kept is marked risky.
                if (reportItem.level == null) {
                    continue;
                }
                // Both description and repairDescription take the plan's description. The value
                // comes from getCurrentConfig.
                CheckResult.ItemCheckResult itemResult = CheckResult.ItemCheckResult.builder().checkItemId(
                        itemOverview.identifier).checkItem(itemOverview.name).value(getCurrentConfig(reportItem))
                        .description(itemRepairPlan.getDescription()).isRisky(true).repairable(
                                itemRepairPlan.getRepairable()).repairDescription(itemRepairPlan.getDescription())
                        .build();
                // Results go into a HashSet, so results that are equal under ItemCheckResult's
                // equals collapse into one. The set size can therefore differ from riskyCount.
                itemCheckResults.add(itemResult);
            }
        }
        checkResult.setItemCheckResults(itemCheckResults);
        checkResult.setTotalCheckedCount(totalCheckedCount);
        checkResult.setRiskyCount(riskyCount);
        checkResult.setProductTypes(checkReportInfo.getProductTypes());
        return checkResult;
    }

    /**
     * Prefers the text between the first "(" and the first ")" of the display value, so "enabled
     * (on)" yields "on"; a value without both parentheses falls back to rawValue.
     */
    private String getCurrentConfig(InspectionReportItem reportItem) {
        String value = reportItem.value;
        if (value.contains("(") && value.contains(")")) {
            int startIdx = value.indexOf("(") + 1;
            int endIdx = value.indexOf(")");
            value = value.substring(startIdx, endIdx);
        } else {
            value = reportItem.rawValue;
        }
        return value;
    }

    @Override
    public RepairResult getLastRepairResult(Long hostId) {
        // Requires a status row for the host; if it is absent, get() throws
        // NoSuchElementException.
        SystemCheckerStatusEntity statusEntity = statusRepository.findByHostId(hostId).get();
        Long lastRepairRecordId = statusEntity.getLastRepairRecordId();
        // With no repair yet, or a repair record id that no longer resolves, the result is an
        // empty list with riskyCount 0.
        SystemCheckerRecordEntity recordEntity = lastRepairRecordId == null ? null
                : recordRepository.findById(lastRepairRecordId).orElse(null);
        if (recordEntity == null) {
            return RepairResult.builder().itemRepairResults(new ArrayList<>()).riskyCount(0).build();
        }
        List<SystemCheckerRepairResultEntity> repairResultEntities = repairResultRepository
                .findAllByRecordId(recordEntity.getId());
        int riskyCount = 0;
        List<RepairResult.ItemRepairResult> itemRepairResults = new ArrayList<>();
        for (SystemCheckerRepairResultEntity repairResultEntity : repairResultEntities) {
            // Items not stored as repaired (false, or null when no result was saved) are reported and counted.
            if (!Boolean.TRUE.equals(repairResultEntity.getRepaired())) {
                riskyCount++;
                // The plan comes from the helper's current plans rather than from anything stored
                // on the row, and every reported item is marked as not repaired.
                ItemRepairPlan repairPlan = getMatchedItemRepairPlan(repairResultEntity.getCheckItemId());
                itemRepairResults.add(RepairResult.ItemRepairResult.builder().itemRepairInstance(
                        ItemRepairInstance.builder().repairPlan(repairPlan).currentConfig(
                                repairResultEntity.getCurrentConfig()).checkItem(repairResultEntity.getCheckItem())
                                .build()).repaired(false)
                        .errorMessage(repairResultEntity.getErrorMessage()).build());
            }
        }
        return RepairResult.builder().itemRepairResults(itemRepairResults).riskyCount(riskyCount).build();
    }

    @Override
    public List<ItemRepairInstance> generateRepairPlans(CheckResult checkResult) {
        List<ItemRepairInstance> repairList = new ArrayList<>();
        // Uses riskyCount as a shortcut: when it is 0, an empty list is returned even if some item
        // results are flagged risky.
        if (checkResult.getRiskyCount() == 0) {
            return repairList;
        }
        for (CheckResult.ItemCheckResult itemCheckResult : checkResult.getItemCheckResults()) {
            // getIsRisky is unboxed here, so a risky flag must be set on every item; those built
            // by getLastCheckResult always set it to true.
            if (itemCheckResult.getIsRisky()) {
                ItemRepairPlan repairPlan = getMatchedItemRepairPlan(itemCheckResult.getCheckItemId());
                repairList.add(ItemRepairInstance.builder().repairPlan(repairPlan).checkItem(
                        itemCheckResult.getCheckItem()).currentConfig(itemCheckResult.getValue()).build());
            }
        }
        return repairList;
    }

    @Override
    public List<String> generateRepairInstances(Long recordId, CheckResult checkResult) {
        List<SystemCheckerRepairResultEntity> checkerRepairResultEntities = new ArrayList<>();
        for (CheckResult.ItemCheckResult itemCheckResult : checkResult.getItemCheckResults()) {
            if (itemCheckResult.getIsRisky()) {
                checkerRepairResultEntities.add(SystemCheckerRepairResultEntity.builder().recordId(
                        recordId).checkItem(
                        InternationalizationParser.getDefaultContent(itemCheckResult.getCheckItem())).checkItemId(
                        itemCheckResult.getCheckItemId()).currentConfig(itemCheckResult.getValue()).repaired(
                        itemCheckResult.getRepairable() ? null
                                : false).build());
            }
        }
        List<SystemCheckerRepairResultEntity> entities = repairResultRepository.saveAllAndFlush(
                checkerRepairResultEntities);
        List<String> checkItemList = new ArrayList<>();
        for (SystemCheckerRepairResultEntity entity : entities) {
            // A null repaired value means pending, so only rows stored as false are skipped.
            if (entity.getRepaired() != null && !entity.getRepaired()) {
                continue;
            }
            checkItemList.add(entity.getCheckItem());
        }
        return checkItemList;
    }

    /**
     * @param hostId host id
     * @param recordId task record id
     * @param itemRepairInstances list of repair plans
     * @return true if execute repair plan successfully
     */
    @Override
    public boolean executeRepairPlans(Long hostId, Long recordId, List<ItemRepairInstance> itemRepairInstances) {
        // Goes through the instances in order and saves one new result row per instance under
        // recordId. Rows written earlier for the same record are not updated.
        boolean isAllRepaired = true;
        for (ItemRepairInstance itemRepairInstance : itemRepairInstances) {
            ItemRepairPlan repairPlan = itemRepairInstance.getRepairPlan();
            RepairResult.ItemRepairResult itemRepairResult = new RepairResult.ItemRepairResult();
            // A plan that is not repairable skips the repair call and keeps the freshly
            // constructed result. Parameters are parsed from the plan's JSON into a map for the
            // repair method.
            if (repairPlan.getRepairable()) {
                Map<String, Object> repairParam = JsonUtils.fromJson(
                        repairPlan.getParameters(), Map.class);
                itemRepairResult = repairPlan.getRepairMethod().repair(hostId, repairParam);
            }
            // error_message长度限制 4096
            String errMsg = itemRepairResult.getErrorMessage();
            // Keeps only the first 4096 characters, so a 5000-character message is stored as its
            // first 4096.
            if (errMsg != null && errMsg.length() > 4096) {
                errMsg = errMsg.substring(0, 4096);
            }
            // Save repair result
            repairResultRepository.saveAndFlush(SystemCheckerRepairResultEntity.builder().repaired(itemRepairResult
                    .isRepaired()).errorMessage(errMsg).checkItem(itemRepairInstance.getCheckItem()).checkItemId(
                    repairPlan.getCheckItemId()).recordId(recordId).currentConfig(
                    itemRepairInstance.getCurrentConfig()).build());
            // Only a repairable plan that fails clears the overall flag; non-repairable items
            // never make the method return false.
            if (repairPlan.getRepairable() && !itemRepairResult.isRepaired()) {
                isAllRepaired = false;
            }
        }
        return isAllRepaired;
    }

    @Override
    public boolean executeRepairPlan(Long hostId, SystemCheckerRepairResultEntity repairResultEntity) {
        boolean isRepaired = true;
        ItemRepairPlan repairPlan = getMatchedItemRepairPlan(repairResultEntity.getCheckItemId());
        RepairResult.ItemRepairResult itemRepairResult = new RepairResult.ItemRepairResult();
        if (repairPlan.getRepairable()) {
            Map<String, Object> repairParam = JsonUtils.fromJson(
                    repairPlan.getParameters(), Map.class);
            itemRepairResult = repairPlan.getRepairMethod().repair(hostId, repairParam);
        }
        // error_message长度限制 4096
        String errMsg = itemRepairResult.getErrorMessage();
        if (errMsg != null && errMsg.length() > 4096) {
            errMsg = errMsg.substring(0, 4096);
        }
        // Save repair result
        repairResultEntity.setRepaired(itemRepairResult.isRepaired());
        repairResultEntity.setErrorMessage(errMsg);
        repairResultRepository.saveAndFlush(repairResultEntity);

        // Returns false and logs only when a repairable plan's repair fails; the failure is
        // already stored on the row by then.
        if (repairPlan.getRepairable() && !itemRepairResult.isRepaired()) {
            isRepaired = false;
            log.error("Failed to repair {}. Please see the log for details", repairPlan.getCheckItemId());
        }
        return isRepaired;
    }

    /**
     * @param checkItemId checkItemId
     * @return repair plan for check item if matched
     */
    @Override
    public ItemRepairPlan getMatchedItemRepairPlan(Long checkItemId) {
        // Returns whatever the helper holds for the id; callers then call getRepairable on the
        // result without a null check.
        return repairMethodsHelper.getItemRepairPlan(checkItemId);
    }

    /**
     * Get host status from the given status entity
     *
     * @param statusEntity SystemCheckerStatusEntity
     * @return SystemCheckerStatusInfo
     */
    @Override
    public SystemCheckerStatusInfo getStatus(SystemCheckerStatusEntity statusEntity) {
        // A null entity yields UNINITIALIZED status, task id -1, risky count 0 and no product
        // types list.
        SystemCheckerStatusInfo statusInfo = initStatusInfo();
        if (statusEntity == null) {
            return statusInfo;
        }
        String status = statusEntity.getStatus();
        statusInfo.setStatus(status);
        Long taskId = -1L;
        int riskyCount = 0;
        String productTypesStr = "";
        // A status whose text contains CHECK but not REPAIR is summarized from the check record,
        // with riskyCount summed over its check-result rows. Text containing REPAIR takes the
        // branch below, and if the record is missing the defaults stay.
        if (status.contains("CHECK") && !status.contains("REPAIR") && statusEntity.getLastCheckRecordId() != null) {
            SystemCheckerRecordEntity recordEntity = recordRepository.findById(
                    statusEntity.getLastCheckRecordId()).orElse(null);
            if (recordEntity != null) {
                taskId = recordEntity.getTaskId();
                productTypesStr = Optional.ofNullable(recordEntity.getProductTypes()).orElse("");
                List<SystemCheckerCheckResultEntity> checkResultEntityList = checkResultRepository
                        .findAllByRecordId(recordEntity.getId());
                if (!checkResultEntityList.isEmpty()) {
                    riskyCount = checkResultEntityList.stream()
                            .mapToInt(SystemCheckerCheckResultEntity::getRiskyCount).sum();
                }
            }
        } else if (status.contains("REPAIR") && statusEntity.getLastRepairRecordId() != null) {
            SystemCheckerRecordEntity recordEntity = recordRepository.findById(
                    statusEntity.getLastRepairRecordId()).orElse(null);
            if (recordEntity != null) {
                taskId = recordEntity.getTaskId();
                productTypesStr = Optional.ofNullable(recordEntity.getProductTypes()).orElse("");
                // The derived query matches repaired = false, so pending rows holding null are not
                // counted here, whereas getLastRepairResult counts them.
                riskyCount = repairResultRepository.countByRecordIdAndRepaired(
                        recordEntity.getId(), false);
            }
        }
        statusInfo.setTaskId(taskId);
        statusInfo.setRiskyCount(riskyCount);
        // Splits on commas, so "A,B" gives [A, B], while an empty string gives a one-element list
        // holding "".
        statusInfo.setProductTypes(Arrays.asList(productTypesStr.split(",")));
        return statusInfo;
    }

    /**
     * Defaults shared by the null case and as the starting point for a real status; productTypes
     * is left unset here.
     */
    private SystemCheckerStatusInfo initStatusInfo() {
        return SystemCheckerStatusInfo.builder().status(SystemCheckerStatus.UNINITIALIZED.getValue())
                .taskId(-1L).riskyCount(0).build();
    }
}
