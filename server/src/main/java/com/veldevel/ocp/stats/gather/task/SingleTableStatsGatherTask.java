/*
 * Subtask that starts a manual statistics collection for one table and records the start time and
 * task id in the task context. run first parses optional preferences from the schedule template
 * JSON, then this parallel branch's tenant, database and table JSON. It checks that all three
 * exist and then starts the gather through StatsGatherService. The start time is read from the
 * database clock, and the context keys are built from tenant, database and table so that parallel
 * branches write separate keys. A repeated-task error is treated as a skip, while other
 * OcpExceptions fail the subtask.
 */
package com.veldevel.ocp.stats.gather.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherPrefs;
import com.veldevel.ocp.obsdk.accessor.statsgather.param.StartManualStatsGatherTaskParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.stats.gather.StatsGatherService;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Single table statistics collection subtask.
 * Only starts the collection task without waiting for completion.
 */
@Slf4j
public class SingleTableStatsGatherTask implements Subtask {

    /**
     * Parallel-value key under which each branch receives its own table JSON object.
     */
    private static final String TABLE_STATS_GATHER_ITEMS = "table_stats_gather_items";
    /**
     * These suffixes are appended to "tenantId_database_table" to form the per-table context keys.
     */
    private static final String START_TIME_SUFFIX = "_table_task_start_time";
    private static final String TASK_ID_SUFFIX = "_table_task_id";

    @Override
    public String getName() {
        return "Collect single table statistics";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        // Preferences are parsed first, so a malformed template fails before any table lookup.
        // Null preferences mean none were supplied.
        StatsGatherPrefs prefs = parseTemplateParams(context);
        TableInfo tableInfo = parseTableInfo(context);
        validateTableInfo(tableInfo);
        executeStatsGather(context, tableInfo, prefs);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Rollback collect single table statistics task, nothing to do");
        return context;
    }

    @Override
    public void cancel() {
        log.info("Collect single table statistics task cancelled");
    }

    private StatsGatherPrefs parseTemplateParams(Context context) {
        // A missing or empty template JSON yields null preferences rather than an error.
        String templateParamJson = context.get(ContextKey.SCHEDULE_TEMPLATE_PARAM);
        if (StringUtils.isEmpty(templateParamJson)) {
            return null;
        }
        Map<String, Object> templateParams = JsonUtils.fromJsonToType(templateParamJson, Map.class);
        return buildStatsGatherPrefs(templateParams);
    }

    private TableInfo parseTableInfo(Context context) {
        // Validate.notNull throws NullPointerException with the given message, so a branch item
        // missing any of the three fields fails the subtask here.
        String tableInfoJson = context.getParallelValue(TABLE_STATS_GATHER_ITEMS);
        Validate.notNull(tableInfoJson, "table_info should not be null");
        Map<String, Object> tableInfoMap = JsonUtils.fromJsonToType(tableInfoJson, Map.class);
        Validate.notNull(tableInfoMap, "table_info should not be null");
        Validate.notNull(tableInfoMap.get("tenantId"), "tenant_id should not be null, maybe it's been deleted");
        Validate.notNull(tableInfoMap.get("databaseName"), "database_name/owner should not be null, maybe it's been deleted");
        Validate.notNull(tableInfoMap.get("tableName"), "table_name should not be null, maybe it's been deleted");

        // String.valueOf lets the tenant id arrive either as a JSON number or as a string: both
        // 1001 and "1001" become Long 1001. A non-numeric value throws NumberFormatException.
        Long tenantId = Long.valueOf(String.valueOf(tableInfoMap.get("tenantId")));
        String databaseName = String.valueOf(tableInfoMap.get("databaseName"));
        String tableName = String.valueOf(tableInfoMap.get("tableName"));

        return new TableInfo(tenantId, databaseName, tableName);
    }

    /**
     * After the null checks, validity means the tenant exists in metadata and the database and
     * table exist inside that tenant.
     */
    private void validateTableInfo(TableInfo tableInfo) {
        Validate.notNull(tableInfo.getTenantId(), "tenantId should not be null");
        Validate.notNull(tableInfo.getDatabaseName(), "databaseName should not be null");
        Validate.notNull(tableInfo.getTableName(), "tableName should not be null");
        checkTableInfoValid(tableInfo.getTenantId(), tableInfo.getDatabaseName(), tableInfo.getTableName());
    }

    private void checkTableInfoValid(Long tenantId, String databaseName, String tableName) {
        TenantService tenantService = Beans.tenantService();
        // Each check raises an illegal-argument error when its condition is false. The tenant is
        // confirmed first because the accessor used for the database and table checks is created
        // from the tenant id.
        ExceptionUtils.illegalArgs(tenantService.isTenantExist(tenantId),
                "Tenant not exist, tenantId=" + tenantId);

        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        ExceptionUtils.illegalArgs(obAccessor.object().isDatabaseExist(databaseName),
                "Database not exist, database=" + databaseName);
        ExceptionUtils.illegalArgs(obAccessor.object().isTableExist(databaseName, tableName),
                "Table not exist, table=" + databaseName + "." + tableName);
    }

    /**
     * Execute the statistics collection task.
     */
    private void executeStatsGather(Context context, TableInfo tableInfo, StatsGatherPrefs prefs) {
        StatsGatherService statsGatherService = BeanUtils.getBean(StatsGatherService.class);
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();

        // The database's current time is taken just before the gather is started, so the recorded
        // start time uses the database's own clock.
        try {
            // Start statistics collection task
            Timestamp startTime = getCurrentTime(obAccessorFactory, tableInfo.getTenantId());
            startStatsGatherTask(statsGatherService, tableInfo, prefs);

            // Get task ID and save task info
            String taskId = statsGatherService.getOneRunningTaskId(
                    tableInfo.getTenantId(), tableInfo.getDatabaseName(), tableInfo.getTableName());
            // If no running task id is found and null comes back, an empty string is stored in its
            // place.
            saveTaskInfoToContext(context, tableInfo, startTime, taskId);

            log.info("Successfully started statistics collection. tenantId={}, owner={}, tableName={}, startTime={}, taskId={}",
                    tableInfo.getTenantId(), tableInfo.getDatabaseName(), tableInfo.getTableName(), startTime, taskId);

        } catch (OcpException e) {
            // A repeated-task error is logged and swallowed, so the subtask succeeds without
            // saving a start time or task id for that table. Any other OcpException is rethrown,
            // and exceptions of other types are not caught here.
            if (e.getErrorCode() == ErrorCodes.STATS_GATHER_TASK_IS_REPEATED) {
                log.warn("Statistics collection task is repeated, skip this time. {}", tableInfo);
            } else {
                log.error("Failed to collect statistics for table. {}", tableInfo, e);
                throw e;
            }
        }
    }

    /**
     * Get current database time.
     */
    private Timestamp getCurrentTime(ObAccessorFactory obAccessorFactory, Long tenantId) {
        return obAccessorFactory.createObAccessor(tenantId).info().now();
    }

    /**
     * Start statistics collection task.
     */
    private void startStatsGatherTask(StatsGatherService statsGatherService,
                                      TableInfo tableInfo, StatsGatherPrefs prefs) {
        // The preferences may be null, in which case none are passed to the gather.
        StartManualStatsGatherTaskParam param = new StartManualStatsGatherTaskParam();
        param.setOwner(tableInfo.getDatabaseName());
        param.setTableName(tableInfo.getTableName());
        param.setPrefs(prefs);

        log.info("Start collecting statistics for table, tenantId={}, owner={}, tableName={}",
                tableInfo.getTenantId(), tableInfo.getDatabaseName(), tableInfo.getTableName());
        statsGatherService.startManualStatsGatherTask(tableInfo.getTenantId(), param);
    }

    /**
     * Save task info to context.
     */
    private void saveTaskInfoToContext(Context context, TableInfo tableInfo, Timestamp startTime, String taskId) {
        // Example: tenant 1001, database sales and table orders give the keys
        // "1001_sales_orders_table_task_start_time" and "1001_sales_orders_table_task_id".
        String startTimeKey = buildStartTimeKey(tableInfo.getTenantId(), tableInfo.getDatabaseName(),
                tableInfo.getTableName());
        String taskIdKey = buildTaskIdKey(tableInfo.getTenantId(), tableInfo.getDatabaseName(),
                tableInfo.getTableName());

        // The start time is stored as epoch milliseconds in string form.
        context.put(startTimeKey, String.valueOf(startTime.getTime()));
        context.put(taskIdKey, Optional.ofNullable(taskId).orElse(""));
    }

    /**
     * Build StatsGatherPrefs from template parameters.
     */
    private StatsGatherPrefs buildStatsGatherPrefs(Map<String, Object> templateParams) {
        // Only five known keys are read, and any other keys are ignored. A known key whose value
        // has an unsupported type fails with an illegal-argument error.
        if (templateParams == null || templateParams.isEmpty()) {
            return null;
        }

        StatsGatherPrefs.StatsGatherPrefsBuilder builder = StatsGatherPrefs.builder();

        if (templateParams.containsKey("estimate_percent")) {
            Object estimatePercentObj = templateParams.get("estimate_percent");
            if (estimatePercentObj instanceof String) {
                builder.estimatePercent((String) estimatePercentObj);
            } else if (estimatePercentObj instanceof Number) {
                // Numbers are truncated to int, so 12.5 becomes "12".
                builder.estimatePercent(String.valueOf(((Number) estimatePercentObj).intValue()));
            } else {
                ExceptionUtils.illegalArgs(false, "Invalid estimate_percent value");
            }
        }
        if (templateParams.containsKey("method_opt")) {
            Object methodOptObj = templateParams.get("method_opt");
            if (methodOptObj instanceof String) {
                builder.methodOpt((String) methodOptObj);
            } else {
                ExceptionUtils.illegalArgs(false, "method_opt must be string");
            }
        }
        if (templateParams.containsKey("granularity")) {
            Object granularityObj = templateParams.get("granularity");
            if (granularityObj instanceof String) {
                builder.granularity((String) granularityObj);
            } else {
                ExceptionUtils.illegalArgs(false, "granularity must be string");
            }
        }
        if (templateParams.containsKey("cascade")) {
            Object cascadeObj = templateParams.get("cascade");
            if (cascadeObj instanceof Boolean) {
                builder.cascade((Boolean) cascadeObj);
            } else if (cascadeObj instanceof String) {
                // Boolean.parseBoolean returns true only for "true" in any case, so a value like
                // "yes" gives false.
                builder.cascade(Boolean.parseBoolean((String) cascadeObj));
            } else {
                ExceptionUtils.illegalArgs(false, "cascade must be boolean");
            }
        }
        if (templateParams.containsKey("degree")) {
            Object degreeObj = templateParams.get("degree");
            if (degreeObj instanceof String) {
                // A string such as "4x" throws NumberFormatException, and a Number such as 4.0
                // becomes 4.
                builder.degree(Integer.parseInt((String) degreeObj));
            } else if (degreeObj instanceof Number) {
                builder.degree(((Number) degreeObj).intValue());
            } else {
                ExceptionUtils.illegalArgs(false, "Invalid degree value");
            }
        }

        // When a non-empty map contains none of the five keys, this returns a prefs object with
        // nothing set rather than null.
        return builder.build();
    }

    /**
     * Build start time key for context storage.
     */
    static String buildStartTimeKey(Long tenantId, String databaseName, String tableName) {
        // The key builders are package-private and static, so code in this package can build the
        // same keys without an instance.
        return String.format("%s_%s_%s%s", tenantId, databaseName, tableName, START_TIME_SUFFIX);
    }

    static String buildTaskIdKey(Long tenantId, String databaseName, String tableName) {
        return String.format("%s_%s_%s%s", tenantId, databaseName, tableName, TASK_ID_SUFFIX);
    }

    /**
     * Data class to hold table information.
     */
    @Data
    @AllArgsConstructor
    private static class TableInfo {
        private Long tenantId;
        private String databaseName;
        private String tableName;

        /**
         * Replaces the Lombok-generated toString and is used by the log lines in
         * executeStatsGather.
         */
        @Override
        public String toString() {
            return String.format("TableInfo{tenantId=%d, database='%s', table='%s'}",
                    tenantId, databaseName, tableName);
        }
    }

}
