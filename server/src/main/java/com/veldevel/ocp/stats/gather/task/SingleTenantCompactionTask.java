/*
 * Subtask that triggers compaction for the single tenant named in its parallel branch item. run
 * reads the tenant JSON from the context, checks that the id is present and that the tenant
 * exists, then calls TenantCompactionService. Failures are logged and rethrown so the subtask
 * fails, while rollback and cancel only log.
 */
package com.veldevel.ocp.stats.gather.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SingleTenantCompactionTask implements Subtask {

    /**
     * Parallel-value key that holds this branch's tenant JSON, for example {"tenantId": 1001}.
     */
    private static final String TENANT_COMPACTION_ITEMS = "tenant_compaction_items";

    @Override
    public String getName() {
        return "Trigger single tenant compaction";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        String tenantInfoJson = context.getParallelValue(TENANT_COMPACTION_ITEMS);
        Validate.notNull(tenantInfoJson, "tenant_info should not be null");

        @SuppressWarnings("unchecked")
        Map<String, Object> tenantInfoMap = JsonUtils.fromJsonToType(tenantInfoJson, Map.class);
        Validate.notNull(tenantInfoMap, "tenant_info should not be null");
        Validate.notNull(tenantInfoMap.get("tenantId"), "tenantId should not be null, maybe it's been deleted");

        // String.valueOf followed by Long.valueOf accepts the id as either a JSON number or a
        // string. A non-numeric value throws NumberFormatException.
        Long tenantId = Long.valueOf(String.valueOf(tenantInfoMap.get("tenantId")));
        validateTenant(tenantId);
        TenantCompactionService tenantCompactionService = BeanUtils.getBean(TenantCompactionService.class);
        try {
            log.info("Start triggering compaction for tenant, tenantId={}", tenantId);
            tenantCompactionService.triggerTenantCompaction(tenantId);
            log.info("Successfully triggered compaction for tenant, tenantId={}", tenantId);
        } catch (Exception e) {
            log.error("Failed to trigger compaction for tenant, tenantId={}", tenantId, e);
            // Rethrowing after logging leaves failure handling to the task runtime, and rollback
            // has nothing to undo.
            throw e;
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("Rollback trigger single tenant compaction task, nothing to do");
        return context;
    }

    @Override
    public void cancel() {
        log.info("Trigger single tenant compaction task cancelled");
    }

    private void validateTenant(Long tenantId) {
        Validate.notNull(tenantId, "tenantId should not be null");
        TenantService tenantService = Beans.tenantService();
        // A tenant that no longer exists fails the subtask with an illegal-argument error before
        // any compaction is attempted.
        ExceptionUtils.illegalArgs(tenantService.isTenantExist(tenantId),
                "Tenant not exist, tenantId=" + tenantId);
    }

}
