/*
 * Preparation step for creating a tenant binlog service: run records RUNNING as the target tenant
 * binlog service status, and retry repeats run. Unlike the other preparation steps, rollback does
 * not check whether the context reports a rollback; it always deletes the stored binlog service
 * information for the context's tenant id.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.TenantBinlogManagerImpl;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateTenantBinlogServiceTask implements Subtask {


    @Override
    public String getName() {
        return "Prepare create tenant binlog service";
    }

    @Override
    public int getDefaultTimeout() {
        // 120 seconds, because this step only writes one context value.
        return 2 * 60;
    }

    @Override
    public Context run(Context c) {
        c.put(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS, TenantBinlogServiceStatus.RUNNING.toString());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        TenantBinlogManagerImpl tenantBinlogManager = BeanUtils.getBean(TenantBinlogManagerImpl.class);
        // Deletion is keyed only by tenant id, so it removes that tenant's binlog service
        // information whatever earlier steps created.
        tenantBinlogManager.deleteTenantBinlogServiceInfo(tenantId);
        return c;
    }

    @Override
    public void cancel() {

    }

    /**
     * Rerunning only rewrites the same target status value.
     */
    @Override
    public Context retry(Context c) {
        return run(c);
    }
}
