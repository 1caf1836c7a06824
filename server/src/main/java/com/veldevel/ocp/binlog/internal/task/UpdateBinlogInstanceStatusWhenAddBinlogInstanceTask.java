/*
 * Subtask that applies a target status to the binlog instances added by an add-instance flow. It
 * loads all instances of the tenant's binlog service and changes only those whose names are absent
 * from the context's list of names recorded before the addition, like the CREATING step of
 * UpdateBinlogInstanceInfoWhenAddBinlogInstanceTask but with the status taken from the context.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogInstanceStatusWhenAddBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Update binlog instance status when add binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // The tenant id is read as a string and parsed with Long.parseLong, so a missing or
        // non-numeric value throws NumberFormatException.
        Long tenantId = Long.parseLong(ctx.get(ContextKey.TENANT_ID));
        List<String> originalInstanceNames = ctx.getList(ContextKey.BINLOG_INSTANCE_NAMES);
        String targetInstanceStatus = ctx.get(ContextKey.TARGET_BINLOG_INSTANCE_STATUS);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        ObTenantBinlogServiceEntity tenantBinlogService = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);

        binlogDaoManager.listBinlogInstancesByServiceId(tenantBinlogService.getId())
                .stream()
                .filter(instance -> !originalInstanceNames.contains(instance.getInstanceName()))
                .forEach(instance -> {
                    // The status string is converted inside the loop, once per new instance; when
                    // no instance is new it is never converted and nothing is written.
                    binlogDaoManager.updateBinlogInstanceStatus(instance.getId(),
                            TenantBinlogServiceStatus.fromValue(targetInstanceStatus));
                    log.info("update binlog instance {} status: {}", instance.getInstanceName(), targetInstanceStatus);
                });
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
