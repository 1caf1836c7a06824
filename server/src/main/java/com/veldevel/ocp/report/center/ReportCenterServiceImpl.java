/*
 * Manages user-owned reports: creating a report, listing, deleting and downloading reports,
 * listing selectable fields, and syncing report status from background tasks. Creating a report
 * saves a summary row in state CREATING and submits a one-node manual task whose context carries
 * the report id, fields, type and target ids. Report status is later adjusted by a scheduled job
 * that reads the linked task's state. Downloading needs a SUCCESSFUL report: it reads the stored
 * JSON content and the field definitions for the report type, and writes them into an in-memory
 * Excel workbook. Reads and deletes are limited to the current user's reports whenever a user id
 * is available.
 */
package com.veldevel.ocp.report.center;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterDetailEntity;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterDetailRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterFieldEntity;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterFieldRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryEntity;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportCenterSummaryRepository;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportStatus;
import com.veldevel.ocp.core.metadb.repo.reportcenter.ReportType;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.report.center.model.ReportCenterField;
import com.veldevel.ocp.report.center.model.ReportCenterSummary;
import com.veldevel.ocp.report.center.model.ReportContent;
import com.veldevel.ocp.report.center.model.ReportTarget;
import com.veldevel.ocp.report.center.params.CreateReportParam;
import com.veldevel.ocp.report.center.task.CreateArbitrationReportTask;
import com.veldevel.ocp.report.center.task.CreateBinlogReportTask;
import com.veldevel.ocp.report.center.task.CreateClusterReportTask;
import com.veldevel.ocp.report.center.task.CreateHostReportTask;
import com.veldevel.ocp.report.center.task.CreateObproxyReportTask;
import com.veldevel.ocp.report.center.task.CreateTenantReportTask;
import com.veldevel.ocp.report.center.util.ReportCenterMapper;
import com.veldevel.ocp.report.center.utils.ReportTargetHelper;

import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ReportCenterServiceImpl implements ReportCenterService {

    @Autowired
    private ReportCenterSummaryRepository reportCenterSummaryRepository;

    @Autowired
    private ReportCenterDetailRepository reportCenterDetailRepository;

    @Autowired
    private ReportCenterFieldRepository reportCenterFieldRepository;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private ReportTargetHelper reportTargetHelper;

    @Autowired
    private TaskInstanceOverviewRepository taskInstanceOverviewRepository;

    @Autowired
    private I18nFieldResolver i18nFieldResolver;

    /**
     * Order matters: the summary must be saved first so it has an id to put in the task context.
     * Because of rollbackFor = Exception.class, an exception from validation or task submission
     * rolls back the summary insert done in this transaction. The returned summary is built from
     * the entity after generateReportTask has replaced its targets and set its task id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ReportCenterSummary createReport(CreateReportParam createReportParam) {

        Long userId = this.authenticationFacade.currentUserId();

        // Throws when the current user already has a report with the same name, so names are
        // unique per user.
        validateParam(userId, createReportParam);

        // 保存报表摘要
        ReportCenterSummaryEntity reportEntity = mapToEntity(userId, createReportParam);
        // Later setter calls on reportEntity (targets and task id) are made on the entity returned
        // by save, inside the same transaction.
        reportEntity = this.reportCenterSummaryRepository.save(reportEntity);

        // 创建报表生成任务
        TaskInstance taskInstance = generateReportTask(reportEntity, createReportParam);
        reportEntity.setTaskId(taskInstance.getId());

        return ReportCenterMapper.INSTANCE.toReportCenterSummary(reportEntity);
    }

    /**
     * 参数校验
     *
     * @param userId             用户ID
     * @param createReportParam 创建报表参数
     */
    private void validateParam(Long userId, CreateReportParam createReportParam) {
        // The name is compared as given; no trimming or case folding is done before the lookup.
        String reportName = createReportParam.getReportName();

        // 1、校验报表名称在当前用户下是否存在
        Optional<ReportCenterSummaryEntity> reportOpt =
                this.reportCenterSummaryRepository.findByUserIdAndReportName(userId, reportName);
        if (reportOpt.isPresent()) {
            log.error("report name already exists, reportName: {}", reportName);
            throw ExceptionUtils.newException(UnexpectedException.class,
                    ErrorCodes.REPORT_CENTER_REPORT_NAME_ALREADY_EXISTS, reportName);
        }
    }

    /**
     * Builds the initial summary with status CREATING and the targets from the request serialized
     * to JSON; generateReportTask later overwrites that JSON with the reformatted targets.
     */
    private ReportCenterSummaryEntity mapToEntity(Long userId, CreateReportParam createReportParam) {
        return ReportCenterSummaryEntity.builder()
                .userId(userId)
                .reportName(createReportParam.getReportName())
                .reportType(createReportParam.getReportType())
                .reportTargets(JsonUtils.toJsonString(createReportParam.getReportTargets()))
                .remark(createReportParam.getRemark())
                .status(ReportStatus.CREATING)
                .build();
    }

    /**
     * Builds the task context, picks the single task node that matches the report type, submits
     * the task, and then writes the reformatted targets and the new task id back onto the entity.
     */
    private TaskInstance generateReportTask(ReportCenterSummaryEntity reportEntity,
                                            CreateReportParam createReportParam) {
        // create context
        Context context = new Context();
        context.put(ContextKey.REPORT_CENTER_REPORT_ID, reportEntity.getId());
        // The requested field keys are handed to the task as a list, so the task knows which
        // columns to produce.
        context.putList(ContextKey.REPORT_CENTER_REPORT_FIELDS, createReportParam.getFields());

        ReportType reportType = createReportParam.getReportType();
        context.put(ContextKey.REPORT_CENTER_REPORT_TYPE, reportType.name());

        List<ReportTarget> reportTargets = createReportParam.getReportTargets();

        // Target ids are parsed from the request targets according to the report type; the same id
        // list goes into the context and is used to rebuild the targets that get stored.
        List<Long> idList = reportTargetHelper.parseIdList(reportTargets, reportType);
        List<ReportTarget> reformattedReportTarget =
                reportTargetHelper.reformatReportTarget(idList, reportType);

        context.putLongList(ContextKey.REPORT_CENTER_TARGET_IDS, idList);

        // create task template
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Generate report");
        // Exactly one node is added per report type; a type with no case here throws before any
        // task is submitted, so the summary insert is rolled back.
        switch (reportType) {
            case CLUSTER:
                templateBuilder.addNode(new CreateClusterReportTask());
                break;
            case TENANT:
                templateBuilder.addNode(new CreateTenantReportTask());
                break;
            case HOST:
                templateBuilder.addNode(new CreateHostReportTask());
                break;
            case OBPROXY:
                templateBuilder.addNode(new CreateObproxyReportTask());
                break;
            case BINLOG:
                templateBuilder.addNode(new CreateBinlogReportTask());
                break;
            case ARBITRATION:
                templateBuilder.addNode(new CreateArbitrationReportTask());
                break;
            default:
                log.error("Unsupported report type, reportType: {}", reportType.name());
                throw new RuntimeException("Unsupported report type. reportType: " + reportType.name());
        }

        Template template = templateBuilder.build();

        // The task is submitted as a manual task; its id links the report to the task that
        // syncReportStatus and deleteReport later check.
        TaskInstance taskInstance = this.taskInstanceManager.submitManualTask(template, context);

        // Replaces the JSON written by mapToEntity, so the stored targets reflect the parsed id
        // list rather than the raw request.
        reportEntity.setReportTargets(JsonUtils.toJsonString(reformattedReportTarget));
        reportEntity.setTaskId(taskInstance.getId());

        log.info("Generate report task, taskId = {}", taskInstance.getId());

        return taskInstance;
    }

    /**
     * Results are always filtered by the current user when a user id is present; name and type
     * filters are optional, and paging and sorting come from pageable.
     */
    @Override
    public Page<ReportCenterSummary> queryReports(String nameLike,
                                                  List<ReportType> reportTypeList,
                                                  Pageable pageable) {

        Long userId = this.authenticationFacade.currentUserId();

        // build query criteria
        Specification<ReportCenterSummaryEntity> spec = buildQueryReportSpec(userId, nameLike, reportTypeList);

        // query page
        Page<ReportCenterSummaryEntity> entities = this.reportCenterSummaryRepository.findAll(spec, pageable);

        return entities.map(this::mapToModel);
    }

    private Specification<ReportCenterSummaryEntity> buildQueryReportSpec(Long userId, String nameLike,
                                                                          List<ReportType> reportTypeList) {

        // The lambda is cast to an intersection type that adds Serializable, so the specification
        // object can be serialized.
        return (Specification<ReportCenterSummaryEntity> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> predicatesList = new ArrayList<>();
            // A null user id adds no owner filter, so all users' reports match.
            if (userId != null) {
                predicatesList.add(criteriaBuilder.equal(root.get("userId"), userId));
            }
            if (StringUtils.isNotEmpty(nameLike)) {
                // Substring match: nameLike "db" becomes the pattern "%db%", which matches
                // "mydb_report".
                predicatesList.add(criteriaBuilder.like(root.get("reportName"), "%" + nameLike + "%"));
            }
            if (!CollectionUtils.isEmpty(reportTypeList)) {
                // A null or empty type list adds no type filter; otherwise the report type must be
                // one of the listed values.
                predicatesList.add(root.get("reportType").in(reportTypeList));
            }

            Predicate[] predicates = new Predicate[predicatesList.size()];
            // With no predicates the query gets conjunction(), which is always true, so the whole
            // table, limited only by paging, is returned.
            return predicatesList.isEmpty() ? criteriaBuilder.conjunction()
                    : criteriaBuilder.and(predicatesList.toArray(predicates));
        };
    }

    private ReportCenterSummary mapToModel(ReportCenterSummaryEntity entity) {

        return ReportCenterMapper.INSTANCE.toReportCenterSummary(entity);
    }

    /**
     * Deletes the summary and its detail row in one transaction, so a failure in either delete
     * rolls back both.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteReport(Long reportId) {

        Long userId = this.authenticationFacade.currentUserId();
        // A report owned by another user is reported as not found rather than forbidden; a null
        // current user id skips the owner check.
        ReportCenterSummaryEntity reportCenterSummaryEntity =
                this.reportCenterSummaryRepository.findById(reportId)
                        .filter(report -> userId == null || userId.equals(report.getUserId()))
                        .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                                ErrorCodes.REPORT_CENTER_REPORT_NOT_FOUND, reportId));

        // 报表状态为创建中时，校验任务未处于终态时，不允许删除
        if (ReportStatus.CREATING == reportCenterSummaryEntity.getStatus()) {
            Long taskId = reportCenterSummaryEntity.getTaskId();
            Optional<TaskInstanceOverview> taskOpt = this.taskInstanceOverviewRepository.findById(taskId);
            if (taskOpt.isPresent()) {
                TaskInstanceOverview taskInstanceOverview = taskOpt.get();
                if (!taskInstanceOverview.getState().isTerminateState()) {
                    log.warn("Report is creating, can not delete, reportId: {}, taskId: {}", reportId, taskId);
                    throw ExceptionUtils.newException(ErrorCodes.REPORT_CENTER_REPORT_IS_CREATING, reportId);
                }
            }
        }

        this.reportCenterSummaryRepository.deleteById(reportId);

        // The detail row is deleted by the summary's id, which equals reportId because the summary
        // was looked up by that id.
        this.reportCenterDetailRepository.deleteByReportId(reportCenterSummaryEntity.getId());

        log.info("Delete report success, reportId: {}", reportId);
    }

    /**
     * Fails with an exception if the report is not owned by the current user, is not SUCCESSFUL,
     * its type has no field definitions, or its detail row or content is missing or empty.
     */
    @Override
    public Resource downloadReport(Long reportId) {
        // 1、判断指定报表是否存在
        // 2、判断指定报表的状态为成功
        // 3、查询报表字段信息
        // 4、查询报表详情
        // 5、写入到excel文件中

        Long userId = this.authenticationFacade.currentUserId();
        ReportCenterSummaryEntity reportEntity =
                this.reportCenterSummaryRepository.findById(reportId)
                        .filter(report -> userId == null || userId.equals(report.getUserId()))
                        .orElseThrow(() ->
                        ExceptionUtils.newException(UnexpectedException.class,
                                ErrorCodes.REPORT_CENTER_REPORT_NOT_FOUND, reportId));

        if (ReportStatus.SUCCESSFUL != reportEntity.getStatus()) {
            log.warn("Report status is not successful, can not download, reportId: {}, status: {}", reportId,
                    reportEntity.getStatus());
            throw new RuntimeException("Report status is not successful, can not download.");
        }

        ReportType reportType = reportEntity.getReportType();
        // All field definitions for the type are loaded here, across both report levels;
        // writeContent splits them by level.
        List<ReportCenterFieldEntity> reportFields =
                this.reportCenterFieldRepository.findByReportType(reportType);

        if (CollectionUtils.isEmpty(reportFields)) {
            log.warn("Report fields is empty, reportType: {}", reportType);
            throw new RuntimeException("Report fields is empty.");
        }

        // A missing detail row uses the same NOT_FOUND error code as a missing summary.
        ReportCenterDetailEntity reportCenterDetailEntity =
                this.reportCenterDetailRepository.findByReportId(reportId).
                        orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                                ErrorCodes.REPORT_CENTER_REPORT_NOT_FOUND, reportId));

        String content = reportCenterDetailEntity.getContent();
        if (StringUtils.isEmpty(content)) {
            log.warn("Report content is empty, reportId: {}", reportId);
            throw new RuntimeException("Report content is empty.");
        }

        // The detail content is a JSON document holding the first-level rows (details) and
        // second-level rows (segmentDetails).
        ReportContent reportContent = JsonUtils.fromJson(content, ReportContent.class);

        return writeContent(reportEntity.getReportName(), reportContent, reportFields);
    }

    /**
     * ByteArrayResource returns no filename by default; this subclass returns the supplied name,
     * so callers can read a file name from the resource.
     */
    static class NamedByteArrayResource extends ByteArrayResource {

        private final String name;

        public NamedByteArrayResource(byte[] data, String name) {
            super(data);
            this.name = name;
        }

        @Override
        public String getFilename() {
            return this.name;
        }
    }

    /**
     * Level-1 fields with details go to "sheet1" and level-2 fields with segmentDetails go to
     * "sheet2". A sheet is created only when both its rows and its fields are non-empty. The whole
     * workbook is built and serialized in memory.
     */
    private NamedByteArrayResource writeContent(String reportName, ReportContent reportContent,
                                                List<ReportCenterFieldEntity> reportFields) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            if (CollectionUtils.isNotEmpty(reportContent.getDetails())) {
                List<ReportCenterFieldEntity> firstLevelFields = reportFields.stream()
                        .filter(field -> field.getReportLevel() == 1)
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(firstLevelFields)) {
                    createSheetWithData(workbook, "sheet1", firstLevelFields, reportContent.getDetails());
                }
            }
            if (CollectionUtils.isNotEmpty(reportContent.getSegmentDetails())) {
                List<ReportCenterFieldEntity> secondLevelFields = reportFields.stream()
                        .filter(field -> field.getReportLevel() == 2)
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(secondLevelFields)) {
                    createSheetWithData(workbook, "sheet2", secondLevelFields, reportContent.getSegmentDetails());
                }

            }
            // The bytes are captured before try-with-resources closes the workbook; the resource
            // name is the report name exactly as stored, with no file extension added.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return new NamedByteArrayResource(out.toByteArray(), reportName);
        } catch (IOException e) {
            // IOException from writing or closing the workbook is wrapped in an unchecked
            // exception.
            throw new RuntimeException(e);
        }

    }

    /**
     * Row 0 holds the field display names; each map in data becomes one later row, with columns in
     * the same order as fields.
     */
    private void createSheetWithData(XSSFWorkbook workbook, String sheetName, List<ReportCenterFieldEntity> fields,
                                     List<Map<String, Object>> data) {
        XSSFSheet sheet = workbook.createSheet(sheetName);
        int rowNum = 0;
        XSSFRow row = sheet.createRow(rowNum++);
        int cellNum = 0;
        for (ReportCenterFieldEntity field : fields) {
            Cell cell = row.createCell(cellNum++);
            cell.setCellValue(field.getName());
        }

        for (Map<String, Object> rowData : data) {
            XSSFRow dataRow = sheet.createRow(rowNum++);
            cellNum = 0;
            for (ReportCenterFieldEntity field : fields) {
                Cell cell = dataRow.createCell(cellNum++);
                // Each cell is looked up by the field key; a missing key or a null value is
                // written as "-". Example: keys [a, b] and row {a: 1} give cells "1" and "-".
                if (rowData.get(field.getKey()) != null) {
                    // Every value is written as text through toString, so numbers are stored as
                    // strings in the sheet.
                    cell.setCellValue(rowData.get(field.getKey()).toString());
                } else {
                    cell.setCellValue("-");
                }
            }
        }
    }

    /**
     * Only level-1 fields are offered, which are the columns of the main sheet; level-2 fields are
     * only used when writing the download.
     */
    @Override
    public List<ReportCenterField> queryTargetFields(ReportType reportType) {

        List<ReportCenterFieldEntity> fieldEntities =
                this.reportCenterFieldRepository.findByReportType(reportType)
                        .stream()
                        .filter(field -> field.getReportLevel() == 1)
                        .collect(Collectors.toList());

        return mapToModel(fieldEntities);
    }

    /**
     * Runs with a fixed delay between runs (default 60 seconds, configurable by property) and
     * first runs 60 seconds after startup.
     */
    @Override
    @Scheduled(fixedDelayString = "${ocp.report-center.sync-status-interval-seconds:60}", initialDelay = 60,
            timeUnit = TimeUnit.SECONDS)
    public void syncReportStatus() {

        // Two transitions are handled: CREATING becomes FAILED when the task has FAILED, and
        // FAILED becomes SUCCESSFUL when the task is SUCCESSFUL. This loop never moves a CREATING
        // report to SUCCESSFUL.
        this.reportCenterSummaryRepository.findNotTerminated().forEach(report -> {
            if (report.getStatus() == ReportStatus.CREATING) {
                // 获取关联的任务，如果任务执行失败，则更新报表状态为失败
                Long taskId = report.getTaskId();
                // If the task row no longer exists, the report keeps its current status.
                Optional<TaskInstanceOverview> taskOpt = this.taskInstanceOverviewRepository.findById(taskId);
                if (taskOpt.isPresent()) {
                    TaskInstanceOverview taskInstanceOverview = taskOpt.get();
                    if (TaskState.FAILED == taskInstanceOverview.getState()) {
                        // update report status
                        report.setStatus(ReportStatus.FAILED);
                        this.reportCenterSummaryRepository.save(report);
                    }
                }
            } else if (report.getStatus() == ReportStatus.FAILED) {
                Long taskId = report.getTaskId();
                Optional<TaskInstanceOverview> taskOpt = this.taskInstanceOverviewRepository.findById(taskId);
                if (taskOpt.isPresent()) {
                    TaskInstanceOverview taskInstanceOverview = taskOpt.get();
                    if (TaskState.SUCCESSFUL == taskInstanceOverview.getState()) {
                        // update report status
                        report.setStatus(ReportStatus.SUCCESSFUL);
                        this.reportCenterSummaryRepository.save(report);
                    }
                }
            }
        });
    }

    /**
     * Display names are resolved from each field's i18n key using the locale of the current
     * thread; keys are copied unchanged.
     */
    private List<ReportCenterField> mapToModel(List<ReportCenterFieldEntity> fieldEntities) {
        Locale locale = LocaleContextHolder.getLocale();
        if (CollectionUtils.isNotEmpty(fieldEntities)) {
            return fieldEntities.stream().map(fieldEntity -> {
                ReportCenterField field = new ReportCenterField();
                field.setKey(fieldEntity.getKey());
                field.setName(this.i18nFieldResolver.resolve(fieldEntity.getNameI18nKey(), locale));
                return field;
            }).collect(Collectors.toList());
        }

        // A null or empty input gives an empty immutable list, never null.
        return Collections.emptyList();
    }

}
