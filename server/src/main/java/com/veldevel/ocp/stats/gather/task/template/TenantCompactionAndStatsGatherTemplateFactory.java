/*
 * Builds a two-stage tenant workflow: after a wait node, compaction is triggered and awaited for
 * each tenant, then statistics gathering is triggered and awaited for each tenant, each step split
 * in parallel. getTemplate first parses the schedule resource parameter JSON, expands its targets
 * into tenant ids through ScheduleResourceParamHelper, and stores one JSON item per tenant under
 * two keys. Both stages therefore fan out over the same tenants.
 */
package com.veldevel.ocp.stats.gather.task.template;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.DynamicTemplateFactory;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamHelper;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.stats.gather.task.SingleTenantCompactionTask;
import com.veldevel.ocp.stats.gather.task.SingleTenantStatsGatherTask;
import com.veldevel.ocp.stats.gather.task.WaitTenantCompactionTask;
import com.veldevel.ocp.stats.gather.task.WaitTenantStatsGatherFinishTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Template factory for tenant compaction and stats gather task.
 *
 * Execution flow:
 * Stage 1: WaitNode
 * Stage 2: SingleTenantCompactionTask + WaitTenantCompactionTask (parallel for each tenant)
 * Stage 3: SingleTenantStatsGatherTask + WaitTenantStatsGatherFinishTask (parallel for each tenant)
 */
public class TenantCompactionAndStatsGatherTemplateFactory implements DynamicTemplateFactory {

    public static final String NAME = "TenantCompactionAndStatsGatherTemplateFactory";
    public static final String TENANT_COMPACTION_AND_STATS_GATHER_TASK = "Trigger tenant compaction and collect statistics";

    /**
     * Read by the two compaction steps.
     */
    private static final String TENANT_COMPACTION_ITEMS = "tenant_compaction_items";
    /**
     * Read by the two statistics steps, which hold the same items as the compaction key.
     */
    private static final String TENANT_STATS_GATHER_ITEMS = "tenant_stats_gather_items";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate(Context arguments) {
        // This runs first so both item lists are in the arguments before the split steps that name
        // them are built.
        buildTenantListMap(arguments);
        return new TemplateBuilder().name(TENANT_COMPACTION_AND_STATS_GATHER_TASK)
                .addNode(new WaitNode())
                // Stage 2: Compaction
                .andThen(new SingleTenantCompactionTask(), TENANT_COMPACTION_ITEMS, SplitMethod.PARALLEL)
                .andThen(new WaitTenantCompactionTask(), TENANT_COMPACTION_ITEMS, SplitMethod.PARALLEL)
                // Stage 3: Stats Gather
                .andThen(new SingleTenantStatsGatherTask(), TENANT_STATS_GATHER_ITEMS, SplitMethod.PARALLEL)
                .andThen(new WaitTenantStatsGatherFinishTask(), TENANT_STATS_GATHER_ITEMS, SplitMethod.PARALLEL)
                .build();
    }

    private void buildTenantListMap(Context arguments) {
        // Each early return leaves both item keys unset.
        if (arguments == null) {
            return;
        }

        String scheduleResourceParamJson = arguments.get(ContextKey.SCHEDULE_RESOURCE_PARAM);
        if (StringUtils.isEmpty(scheduleResourceParamJson)) {
            return;
        }

        TenantScheduleResourceParam resourceParam;
        try {
            // A malformed parameter is swallowed and produces no items instead of an error.
            resourceParam = JsonUtils.fromJson(scheduleResourceParamJson, TenantScheduleResourceParam.class);
        } catch (Exception e) {
            // Ignore JSON parsing errors
            return;
        }

        if (resourceParam == null || CollectionUtils.isEmpty(resourceParam.getTargets())) {
            // Ignore empty resourceParam
            return;
        }

        ScheduleResourceParamHelper helper = BeanUtils.getBean(ScheduleResourceParamHelper.class);
        // The helper expands the targets into concrete tenant ids, and one item is made per id
        // returned.
        List<Long> tenantIds = helper.collectTenantIds(resourceParam);

        List<String> tenantInfoList = new ArrayList<>();
        for (Long tenantId : tenantIds) {
            Map<String, Object> tenantInfo = new HashMap<>();
            // Each item is a JSON object holding only the tenant id, for example
            // {"tenantId":1001}.
            tenantInfo.put("tenantId", tenantId);
            tenantInfoList.add(JsonUtils.toJsonString(tenantInfo));
        }

        // When no tenant ids were collected, a single item with a null tenantId is stored, so each
        // split step still has one item to run on.
        if (CollectionUtils.isEmpty(tenantInfoList)) {
            Map<String, Object> tenantInfo = new HashMap<>();
            tenantInfo.put("tenantId", null);
            tenantInfoList.add(JsonUtils.toJsonString(tenantInfo));
        }

        // Set both lists with the same tenant info
        arguments.putList(TENANT_COMPACTION_ITEMS, tenantInfoList);
        // The same list object is stored under both keys, so the statistics stage covers exactly
        // the tenants the compaction stage did.
        arguments.putList(TENANT_STATS_GATHER_ITEMS, tenantInfoList);
    }
}
