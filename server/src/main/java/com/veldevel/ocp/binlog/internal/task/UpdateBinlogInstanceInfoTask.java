/*
 * Template subtask that refreshes a tenant's binlog instance info. run reads the cluster id,
 * tenant id and an optional start SCN time string from the context, asks BinlogInstanceSyncService
 * to update the instance info, then calls two hooks in a fixed order. correctStatus runs on every
 * successful sync, while updateBinlogInstancesStartScn runs only when a start time string is
 * present. Both hooks only log here, so subclasses override them to adjust statuses or start
 * positions for their own flow.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogInstanceSyncService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class UpdateBinlogInstanceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant binlog service info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        String startScnDateTimeString = ctx.get(ContextKey.BINLOG_INSTANCE_START_SCN_DATETIME);
        BinlogInstanceSyncService binlogInstanceSyncService = BeanUtils.getBean(BinlogInstanceSyncService.class);
        binlogInstanceSyncService.updateInstanceInfo(binlogClusterId, tenantId);
        // Called after the sync, so an overriding hook works on the instance records as
        // updateInstanceInfo left them.
        correctStatus(ctx);
        // Without BINLOG_INSTANCE_START_SCN_DATETIME in the context the start position hook is
        // skipped entirely.
        if (startScnDateTimeString != null) {
            updateBinlogInstancesStartScn(tenantId, startScnDateTimeString);
        }
        log.info("Update tenant binlog service info success.");
        return ctx;
    }

    /**
     * Default hook leaves instance statuses untouched; subclasses replace it.
     */
    protected void correctStatus(Context ctx) {
        log.info("no need to correct status.");
    }

    protected void updateBinlogInstancesStartScn(Long tenantId, String binlogStartScnDateTimeString) {
        log.info("no need to update binlog instances start scn.");
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
