/*
 * Sets every binlog instance of a tenant's binlog service to one target status, with the tenant id
 * and the status string taken from the context. The service is looked up by tenant. If it exists,
 * each of its instances is updated one at a time, and the string is turned into a
 * TenantBinlogServiceStatus for each update. Rollback leaves the stored statuses as they are.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.Optional;

public class UpdateAllInstancesStatusOfBinlogServiceTask implements Subtask {

    @Override
    public String getName() {
        return "Update all instances status of tenant binlog service";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getTenantId(ctx);
        String statusStr = ctx.get(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Optional<ObTenantBinlogServiceEntity> tenantBinlogService = binlogDaoManager.getTenantBinlogService(tenantId);
        // A tenant with no binlog service, or a service with no instances, leads to no update, and
        // the status string is never parsed.
        tenantBinlogService.ifPresent(entity ->
                binlogDaoManager.listBinlogInstancesByServiceId(entity.getId())
                        .forEach(binlogInstance -> binlogDaoManager.updateBinlogInstanceStatus(binlogInstance.getId(),
                                TenantBinlogServiceStatus.fromValue(statusStr))));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
