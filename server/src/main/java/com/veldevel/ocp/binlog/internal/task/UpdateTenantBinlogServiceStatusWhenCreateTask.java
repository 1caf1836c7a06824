/*
 * Writes the target service status for the tenant from the context, as the plain status-update
 * subtask does. It then looks up the tenant's binlog service record and sets every binlog instance
 * listed under that service id to RUNNING. Instances get RUNNING whatever target status the
 * context carries. Rollback and cancel are no-ops, so both the service status and the instance
 * statuses remain if a later step fails.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateTenantBinlogServiceStatusWhenCreateTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant binlog service status";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = ContextUtils.getTenantId(c);
        String statusStr = c.get(ContextKey.TARGET_TENANT_BINLOG_SERVICE_STATUS);
        TenantBinlogServiceStatus status = TenantBinlogServiceStatus.fromValue(statusStr);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.updateTenantBinlogServiceStatus(tenantId, status);
        log.info("update tenant binlog service status success, tenantId={}, status={}", tenantId, status);

        // The service record is looked up by tenant id only to get the id that keys the instance
        // list, and this happens after the service status has already been written.
        ObTenantBinlogServiceEntity binlogService = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        List<BinlogInstanceEntity> binlogInstances =
                binlogDaoManager.listBinlogInstancesByServiceId(binlogService.getId());
        // Each instance is updated in its own DAO call; an empty list leaves no instance changed
        // but still logs success below.
        binlogInstances.forEach(binlogInstance -> {
            binlogDaoManager.updateBinlogInstanceStatus(binlogInstance.getId(), TenantBinlogServiceStatus.RUNNING);
        });
        log.info("update tenant binlog instances status success, tenantId={}, status={}", tenantId,
                TenantBinlogServiceStatus.RUNNING);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
