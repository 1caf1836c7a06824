/*
 * Builds a table statistics-gathering workflow: a wait node, then a gathering step and a waiting
 * step, each split in parallel over one list of table items. Before the template is built,
 * getTemplate turns the schedule resource parameter JSON from the arguments into that list of
 * per-table JSON items and stores it under the items key. If the arguments are missing, the JSON
 * is empty or unparsable, or there are no tables, nothing is stored.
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
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.stats.gather.task.SingleTableStatsGatherTask;
import com.veldevel.ocp.stats.gather.task.WaitTableStatsGatherFinishTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class TableStatsGatherTemplateFactory implements DynamicTemplateFactory {

    public static final String NAME = "TableStatsGatherTemplateFactory";
    public static final String TABLE_STATS_GATHER_TASK = "Collect table statistics";

    /**
     * Both split steps name this key, so the gathering and waiting steps run once per stored item.
     */
    private static final String TABLE_STATS_GATHER_ITEMS = "table_stats_gather_items";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate(Context arguments) {
        // This must run before the template is built, because the split steps read the list it
        // stores in the same arguments.
        buildTableStatsGatherListMap(arguments);
        return new TemplateBuilder().name(TABLE_STATS_GATHER_TASK)
                .addNode(new WaitNode())
                .andThen(new SingleTableStatsGatherTask(), TABLE_STATS_GATHER_ITEMS, SplitMethod.PARALLEL)
                .andThen(new WaitTableStatsGatherFinishTask(), TABLE_STATS_GATHER_ITEMS, SplitMethod.PARALLEL)
                .build();
    }

    private void buildTableStatsGatherListMap(Context arguments) {
        // Each early return below leaves the items key unset in the arguments.
        if (arguments == null) {
            return;
        }

        String scheduleResourceParamJson = arguments.get(ContextKey.SCHEDULE_RESOURCE_PARAM);
        if (StringUtils.isEmpty(scheduleResourceParamJson)) {
            return;
        }

        TableScheduleResourceParam resourceParam;
        try {
            // A parse failure is swallowed, so a malformed parameter yields no items rather than
            // an error.
            resourceParam = JsonUtils.fromJson(scheduleResourceParamJson, TableScheduleResourceParam.class);
        } catch (Exception e) {
            // Ignore JSON parsing errors, tableList will remain empty
            return;
        }

        if (resourceParam == null || CollectionUtils.isEmpty(resourceParam.getTables())) {
            // Ignore empty resourceParam, tableList will remain empty
            return;
        }

        List<String> tableInfoList = new ArrayList<>();
        for (TableScheduleResourceParam.MultiTableResourceIdentifier table : resourceParam.getTables()) {
            Long tenantId = table.getTenantId();
            String databaseName = table.getDatabaseName();
            List<String> tableNames = table.getTableNames();
            // An entry without a tenant, a database or any table names still produces one item
            // with a null tableName. For example, tenant 1001 and database "sales" with no tables
            // gives a single item.
            if (tenantId == null || StringUtils.isEmpty(databaseName) || CollectionUtils.isEmpty(tableNames)) {
                Map<String, Object> tableInfo = new HashMap<>();
                tableInfo.put("tenantId", tenantId);
                tableInfo.put("databaseName", databaseName);
                tableInfo.put("tableName", null);
                tableInfoList.add(JsonUtils.toJsonString(tableInfo));
            } else {
                // One item per table name. Tenant 1001, database "sales" and tables ["a","b"] give
                // two items that differ only in tableName.
                for (String tableName : tableNames) {
                    Map<String, Object> tableInfo = new HashMap<>();
                    tableInfo.put("tenantId", tenantId);
                    tableInfo.put("databaseName", databaseName);
                    tableInfo.put("tableName", tableName);
                    tableInfoList.add(JsonUtils.toJsonString(tableInfo));
                }
            }
        }

        if (CollectionUtils.isEmpty(tableInfoList)) {
            Map<String, Object> tableInfo = new HashMap<>();
            tableInfo.put("tenantId", null);
            tableInfo.put("databaseName", null);
            tableInfo.put("tableName", null);
            tableInfoList.add(JsonUtils.toJsonString(tableInfo));
        }

        // Stored as a list of JSON strings, one per parallel branch of the split steps.
        arguments.putList(TABLE_STATS_GATHER_ITEMS, tableInfoList);
    }
}
