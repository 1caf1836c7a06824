/*
 * Deletes the tenant's binlog service information, keyed by TENANT_ID, through the tenant binlog
 * manager. It is a cleanup step with no rollback action.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.TenantBinlogManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteTenantBinlogServiceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete tenant binlog service info";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        TenantBinlogManagerImpl tenantBinlogManager = BeanUtils.getBean(TenantBinlogManagerImpl.class);
        // Only the tenant id is used here; unlike the service deletion task, no binlog cluster id
        // is needed.
        tenantBinlogManager.deleteTenantBinlogServiceInfo(tenantId);
        log.info("delete tenant binlog service info success, tenantId={}", tenantId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // ignored
        return c;
    }

    @Override
    public void cancel() {}
}
