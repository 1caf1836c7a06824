/*
 * Prepares a master switch for a binlog instance. run records RUNNING as the target for both the
 * cluster and the instance in the context. rollback writes RUNNING for the cluster and for the
 * instance named under BINLOG_INSTANCE_NAME through BinlogDaoManager, and retry does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareSwitchMasterBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare switch master binlog instance.";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        // The instance target uses TenantBinlogServiceStatus, the same enum rollback uses when
        // storing the instance status.
        ctx.put(ContextKey.TARGET_BINLOG_INSTANCE_STATUS, TenantBinlogServiceStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context retry(Context c) {
        log.info("Do nothing when retry.");
        return c;
    }

    @Override
    public Context rollback(Context ctx) {
        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
        log.info("Update binlog cluster {} status to RUNNING when rollback.", binlogClusterId);
        // Unlike the stop-instance step, this rollback leaves the tenant's binlog service status
        // alone; only the cluster and the instance are reset.
        binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
        String instanceName = ctx.get(ContextKey.BINLOG_INSTANCE_NAME);
        log.info("Update binlog instance {} status to RUNNING when rollback.", instanceName);
        binlogDaoManager.updateBinlogInstanceStatus(instanceName, binlogClusterId, TenantBinlogServiceStatus.RUNNING);
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
