/*
 * Starts statistics collection for every database owner of one tenant and records the started task
 * ids in the shared Context. run reads optional gather preferences from the schedule template
 * parameter, reads the tenant id from this branch's parallel value, checks that the tenant exists,
 * then lists its owners. Each non-empty owner gets a manual gather request with no table name, and
 * the task id found running for that owner is collected into a map. The map, the tenant id and a
 * start time read through the tenant's ObAccessor are stored as one JSON string under
 * "<tenantId>_task_info". A repeated-task error skips one owner, and any other OcpException stops
 * the run before anything is stored.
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
import com.veldevel.ocp.stats.gather.model.TenantStatsGatherTaskParam;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Subtask: Collect statistics for a single tenant
 * <p>
 * Responsibilities: 1. Get owner list 2. Initiate statistics collection task 3.
 * Store task information to Context
 */
@Slf4j
public class SingleTenantStatsGatherTask implements Subtask {

    /**
     * Parallel-value key whose JSON value must hold a "tenantId" entry; getTenantIdFromContext
     * reads it.
     */
    private static final String TENANT_STATS_GATHER_ITEMS = "tenant_stats_gather_items";
    /**
     * Suffix of the Context key written by saveTaskInfoToContext; tenant 1001 gives
     * "1001_task_info".
     */
    private static final String TASK_INFO_SUFFIX = "_task_info";

    @Override
    public String getName() {
        return "Collect single tenant statistics";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    /**
     * Steps run in this order so that a bad template or a missing tenant fails before any gather
     * request is sent. An empty owner list returns the Context unchanged, so no task-info key is
     * written for that tenant.
     */
    @Override
    public Context run(Context context) {
        // Step 1: Parse template parameters
        StatsGatherPrefs prefs = parseTemplateParams(context);

        // Step 2: Get tenantId from parallel value
        Long tenantId = getTenantIdFromContext(context);
        validateTenant(tenantId);

        // Step 3: Get all databases (owners) of the tenant
        List<String> allOwners = getDatabaseList(tenantId);
        if (CollectionUtils.isEmpty(allOwners)) {
            log.warn("No databases found for tenant, tenantId={}", tenantId);
            return context;
        }

        // Step 4: Execute statistics collection for each owner
        executeStatsGatherForAllOwners(context, tenantId, allOwners, prefs);

        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Rollback collect single tenant statistics task, nothing to do");
        return context;
    }

    @Override
    public void cancel() {
        log.info("Collect single tenant statistics task cancelled");
    }

    /**
     * Returns null when the template parameter is absent or empty, and that null prefs value is
     * then passed to every owner's request; otherwise the JSON object is converted by
     * buildStatsGatherPrefs.
     */
    private StatsGatherPrefs parseTemplateParams(Context context) {
        String templateParamJson = context.get(ContextKey.SCHEDULE_TEMPLATE_PARAM);
        if (StringUtils.isEmpty(templateParamJson)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> templateParams = JsonUtils.fromJsonToType(templateParamJson, Map.class);

        // Build statistics collection parameters object
        return buildStatsGatherPrefs(templateParams);
    }

    /**
     * The tenantId may arrive as a JSON number or a string; both go through String.valueOf and
     * Long.valueOf, so 1001 and "1001" both yield 1001L, while text that is not a whole number
     * throws NumberFormatException.
     */
    public static Long getTenantIdFromContext(Context context) {
        String tenantInfoJson = context.getParallelValue(TENANT_STATS_GATHER_ITEMS);
        Validate.notNull(tenantInfoJson, "tenant_info should not be null");
        @SuppressWarnings("unchecked")
        Map<String, Object> tenantInfoMap = JsonUtils.fromJsonToType(tenantInfoJson, Map.class);
        Validate.notNull(tenantInfoMap, "tenant_info should not be null");
        Validate.notNull(tenantInfoMap.get("tenantId"), "tenantId should not be null, maybe it's been deleted");
        return Long.valueOf(String.valueOf(tenantInfoMap.get("tenantId")));
    }

    private void validateTenant(Long tenantId) {
        // Step 1: Check if tenantId is valid
        Validate.notNull(tenantId, "tenantId should not be null");
        TenantService tenantService = Beans.tenantService();
        // The id must be non-null and must also pass TenantService.isTenantExist; that result is
        // handed to ExceptionUtils.illegalArgs with the id in the message.
        ExceptionUtils.illegalArgs(tenantService.isTenantExist(tenantId), "Tenant not exist, tenantId=" + tenantId);
    }

    /**
     * Get all databases (owners) of the tenant
     */
    private List<String> getDatabaseList(Long tenantId) {
        StatsGatherService statsGatherService = BeanUtils.getBean(StatsGatherService.class);
        return statsGatherService.getTenantStatsGatherSubLevelNames(tenantId);
    }

    /**
     * Execute statistics collection for all databases (owners)
     * Calls StatsGatherService.startManualStatsGatherTask for each owner
     */
    private void executeStatsGatherForAllOwners(Context context, Long tenantId,
                                                 List<String> allOwners, StatsGatherPrefs prefs) {
        // Step 1: Initialize task parameter object
        TenantStatsGatherTaskParam taskParam = initTaskParam(tenantId);

        // Step 2: Create mapping for owner to task ID
        Map<String, String> owner2TaskId = new HashMap<>();

        // Step 3: Iterate through all owners
        for (String owner : allOwners) {
            // Null or empty owner names get no request and no map entry.
            if (StringUtils.isEmpty(owner)) {
                continue;
            }
            // An OcpException other than the repeated-task error propagates out of this loop, so
            // owners after the failing one are not started and saveTaskInfoToContext is not
            // reached.
            executeStatsGatherForOwner(tenantId, owner, prefs, owner2TaskId);
        }

        // Step 4: Save task information to Context
        saveTaskInfoToContext(context, tenantId, taskParam, owner2TaskId);

        // ownerCount is the map size, so owners skipped as empty or as repeated tasks are not
        // counted.
        log.info("Successfully started statistics collection for all owners in tenant, tenantId={}, ownerCount={}",
                tenantId, owner2TaskId.size());
    }

    /**
     * Initialize task parameter object and get start time
     */
    private TenantStatsGatherTaskParam initTaskParam(Long tenantId) {
        // The start time is taken once, through an ObAccessor created for the tenant, before any
        // owner request is sent.
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        Timestamp startTime = obAccessor.info().now();

        TenantStatsGatherTaskParam taskParam = new TenantStatsGatherTaskParam();
        taskParam.setTenantId(tenantId);
        taskParam.setStartTime(startTime);
        return taskParam;
    }

    /**
     * Execute statistics collection for a single owner
     */
    private void executeStatsGatherForOwner(Long tenantId, String owner,
                                             StatsGatherPrefs prefs,
                                             Map<String, String> owner2TaskId) {
        StatsGatherService statsGatherService = BeanUtils.getBean(StatsGatherService.class);

        // Build statistics collection parameters
        StartManualStatsGatherTaskParam param = new StartManualStatsGatherTaskParam();
        param.setOwner(owner);
        // No table name is set, so the request is per owner; the running-task lookup below passes
        // the same null.
        param.setTableName(null);
        param.setPrefs(prefs);

        // Call startManualStatsGatherTask
        log.info("Start collecting statistics for table owner, tenantId={}, owner={}", tenantId, owner);
        try {
            statsGatherService.startManualStatsGatherTask(tenantId, param);
            // The task id is looked up right after the start call, by owner with no table. If no
            // running task is found, an empty string is stored so that the owner still appears in
            // the map.
            String taskId = statsGatherService.getOneRunningTaskId(tenantId, owner, null);
            owner2TaskId.put(owner, Optional.ofNullable(taskId).orElse(""));
            log.info("Successfully started statistics collection for table owner, "
                            + "tenantId={}, owner={}, taskId={}", tenantId,
                    owner, taskId);
        } catch (OcpException e) {
            // A repeated task for this owner is only logged, and the owner gets no map entry while
            // the loop continues; every other error code is logged and rethrown.
            if (e.getErrorCode() == ErrorCodes.STATS_GATHER_TASK_IS_REPEATED) {
                log.warn("Statistics collection task is repeated, skip this time. "
                        + "tenantId={}, owner={}", tenantId, owner);
            } else {
                log.error("Failed to collect statistics for owner, tenantId={}, owner={}", tenantId, owner, e);
                throw e;
            }
        }
    }

    /**
     * Save task information to Context for other subtasks to use
     */
    private void saveTaskInfoToContext(Context context, Long tenantId, TenantStatsGatherTaskParam taskParam,
            Map<String, String> owner2TaskId) {
        // The map is attached to the taskParam that was built before the loop, and both are
        // serialized together as one JSON string.
        taskParam.setOwner2TaskId(owner2TaskId);
        String contextKey = tenantId + TASK_INFO_SUFFIX;
        context.put(contextKey, JsonUtils.toJsonString(taskParam));
    }

    /**
     * Each of the five recognised keys is optional and is checked for type; a present key with an
     * unsupported type is rejected through ExceptionUtils.illegalArgs. Other keys are ignored, so
     * a non-empty map without any of the five still returns prefs built from an empty builder.
     */
    private StatsGatherPrefs buildStatsGatherPrefs(Map<String, Object> templateParams) {
        if (templateParams == null || templateParams.isEmpty()) {
            return null;
        }

        StatsGatherPrefs.StatsGatherPrefsBuilder builder = StatsGatherPrefs.builder();

        // estimate_percent (can be number or string)
        if (templateParams.containsKey("estimate_percent")) {
            Object estimatePercentObj = templateParams.get("estimate_percent");
            if (estimatePercentObj instanceof String) {
                builder.estimatePercent((String) estimatePercentObj);
            } else if (estimatePercentObj instanceof Number) {
                // Numbers are truncated to an int before being turned into text, so 12.5 becomes
                // "12", while the string "12.5" is kept as given.
                builder.estimatePercent(String.valueOf(((Number) estimatePercentObj).intValue()));
            } else {
                ExceptionUtils.illegalArgs(false, "Invalid estimate_percent value");
            }
        }
        // method_opt
        if (templateParams.containsKey("method_opt")) {
            Object methodOptObj = templateParams.get("method_opt");
            if (methodOptObj instanceof String) {
                builder.methodOpt((String) methodOptObj);
            } else {
                ExceptionUtils.illegalArgs(false, "method_opt must be string");
            }
        }

        // granularity
        if (templateParams.containsKey("granularity")) {
            Object granularityObj = templateParams.get("granularity");
            if (granularityObj instanceof String) {
                builder.granularity((String) granularityObj);
            } else {
                ExceptionUtils.illegalArgs(false, "granularity must be string");
            }
        }

        // cascade (boolean)
        if (templateParams.containsKey("cascade")) {
            Object cascadeObj = templateParams.get("cascade");
            if (cascadeObj instanceof Boolean) {
                builder.cascade((Boolean) cascadeObj);
            } else if (cascadeObj instanceof String) {
                String cascadeStr = (String) cascadeObj;
                // Only "true" or "false" in any letter case is accepted, so "TRUE" gives true,
                // while "yes" or "1" is rejected instead of parsing to false.
                if ("TRUE".equalsIgnoreCase(cascadeStr) || "FALSE".equalsIgnoreCase(cascadeStr)) {
                    builder.cascade(Boolean.parseBoolean(cascadeStr));
                } else {
                    ExceptionUtils.illegalArgs(false, "cascade must be 'true' or 'false'");
                }
            } else {
                ExceptionUtils.illegalArgs(false, "cascade must be boolean or string");
            }
        }

        // degree
        if (templateParams.containsKey("degree")) {
            Object degreeObj = templateParams.get("degree");
            if (degreeObj instanceof String) {
                // A string degree is parsed with Integer.parseInt, so "8" gives 8 and "eight"
                // throws NumberFormatException rather than the illegal-argument error used for
                // other bad values; a number such as 4.9 is truncated to 4.
                builder.degree(Integer.parseInt((String) degreeObj));
            } else if (degreeObj instanceof Number) {
                builder.degree(((Number) degreeObj).intValue());
            } else {
                ExceptionUtils.illegalArgs(false, "Invalid degree value");
            }
        }

        return builder.build();
    }

}
