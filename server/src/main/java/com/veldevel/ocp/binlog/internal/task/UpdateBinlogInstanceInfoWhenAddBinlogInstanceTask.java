/*
 * Instance info update variant for adding binlog instances: after the shared sync it marks as
 * CREATING only those instances of the tenant's binlog service whose names are not in the
 * context's list of names recorded before the addition. The start SCN hook keeps the base class's
 * logging default.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogInstanceInfoWhenAddBinlogInstanceTask extends UpdateBinlogInstanceInfoTask {

    @Override
    protected void correctStatus(Context ctx) {
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        // Names of the instances that existed before the addition; an earlier step must have
        // filled this list, since new instances are found by being absent from it.
        List<String> originalInstanceNames = ContextUtils.getContextList(ctx, ContextKey.BINLOG_INSTANCE_NAMES);
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        ObTenantBinlogServiceEntity tenantBinlogService = binlogDaoManager.nullSafeGetTenantBinlogService(tenantId);
        binlogDaoManager.listBinlogInstancesByServiceId(tenantBinlogService.getId())
                .stream()
                .filter(t -> !originalInstanceNames.contains(t.getInstanceName()))
                .forEach(instance -> binlogDaoManager.updateBinlogInstanceStatus(instance.getId(),
                        TenantBinlogServiceStatus.CREATING));
    }
}
