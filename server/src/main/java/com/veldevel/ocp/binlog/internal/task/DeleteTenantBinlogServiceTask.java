/*
 * Deletes the tenant's binlog service within the binlog cluster, identified by BINLOG_CLUSTER_ID
 * and TENANT_ID. It does this through the operation manager, and its rollback is a no-op.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteTenantBinlogServiceTask implements Subtask {

    @Override
    public String getName() {
        return "Delete tenant binlog service";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        // The cluster id comes first and the tenant id second, which is the reverse of the order
        // in the create call of CreateTenantBinlogServiceTask.
        binlogOperationManager.deleteTenantBinlogService(binlogClusterId, tenantId);
        log.info("delete tenant binlog service success, tenantId={}", tenantId);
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
