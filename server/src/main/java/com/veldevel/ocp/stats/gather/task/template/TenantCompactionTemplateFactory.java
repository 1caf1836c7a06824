/*
 * Builds a tenant compaction workflow: a wait node, then a trigger step and a waiting step, each
 * split in parallel over one list of tenant items. getTemplate first reads the schedule resource
 * parameter JSON from the arguments and expands its targets into tenant ids through
 * ScheduleResourceParamHelper. It then stores one {"tenantId": id} JSON item per tenant under the
 * items key. The key is left unset when the arguments are null, the JSON is empty or unparsable,
 * or there are no targets.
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
import com.veldevel.ocp.stats.gather.task.WaitTenantCompactionTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Template factory for tenant compaction task.
 * Similar to TableStatsGatherTemplateFactory, this factory handles TenantScheduleResourceParam
 * and creates tasks for each tenant involved in the compaction task.
 */
public class TenantCompactionTemplateFactory implements DynamicTemplateFactory {

    public static final String NAME = "TenantCompactionTemplateFactory";
    public static final String TENANT_COMPACTION_TASK = "Trigger tenant compaction";

    /**
     * Both split steps name this key, so the trigger and wait steps each run once per stored
     * tenant item.
     */
    private static final String TENANT_COMPACTION_ITEMS = "tenant_compaction_items";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate(Context arguments) {
        // This runs before building so the list the split steps depend on is already in the
        // arguments.
        buildTenantCompactionListMap(arguments);
        return new TemplateBuilder().name(TENANT_COMPACTION_TASK)
                .addNode(new WaitNode())
                .andThen(new SingleTenantCompactionTask(), TENANT_COMPACTION_ITEMS, SplitMethod.PARALLEL)
                .andThen(new WaitTenantCompactionTask(), TENANT_COMPACTION_ITEMS, SplitMethod.PARALLEL)
                .build();
    }

    private void buildTenantCompactionListMap(Context arguments) {
        if (arguments == null) {
            return;
        }

        String scheduleResourceParamJson = arguments.get(ContextKey.SCHEDULE_RESOURCE_PARAM);
        if (StringUtils.isEmpty(scheduleResourceParamJson)) {
            return;
        }

        TenantScheduleResourceParam resourceParam;
        try {
            // Parse errors are swallowed, so a bad parameter leaves the key unset instead of
            // failing template creation.
            resourceParam = JsonUtils.fromJson(scheduleResourceParamJson, TenantScheduleResourceParam.class);
        } catch (Exception e) {
            // Ignore JSON parsing errors, tenantCompactionList will remain empty
            return;
        }

        if (resourceParam == null || CollectionUtils.isEmpty(resourceParam.getTargets())) {
            // Ignore empty resourceParam, tenantCompactionList will remain empty
            return;
        }

        ScheduleResourceParamHelper helper = BeanUtils.getBean(ScheduleResourceParamHelper.class);
        // Each tenant id returned becomes one parallel branch.
        List<Long> tenantIds = helper.collectTenantIds(resourceParam);

        List<String> tenantCompactionInfoList = new ArrayList<>();
        for (Long tenantId : tenantIds) {
            Map<String, Object> tenantInfo = new HashMap<>();
            tenantInfo.put("tenantId", tenantId);
            tenantCompactionInfoList.add(JsonUtils.toJsonString(tenantInfo));
        }

        // With no tenant ids, one item with a null tenantId is stored so each split step still
        // receives an item.
        if (CollectionUtils.isEmpty(tenantCompactionInfoList)) {
            Map<String, Object> tenantInfo = new HashMap<>();
            tenantInfo.put("tenantId", null);
            tenantCompactionInfoList.add(JsonUtils.toJsonString(tenantInfo));
        }

        // Stored as JSON strings, for example {"tenantId":1001}, one per branch.
        arguments.putList(TENANT_COMPACTION_ITEMS, tenantCompactionInfoList);
    }
}
