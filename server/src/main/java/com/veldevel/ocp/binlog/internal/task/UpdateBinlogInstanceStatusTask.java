/*
 * Subtask that sets one binlog instance, identified by its name and binlog cluster id from the
 * context, to the target status carried in the context as a string. The string is converted to a
 * TenantBinlogServiceStatus before the DAO write. Rollback and cancel do nothing, so the change
 * stays after a later failure.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogInstanceStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update binlog instance status";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String instanceName = ctx.get(ContextKey.BINLOG_INSTANCE_NAME);
        String statusStr = ctx.get(ContextKey.TARGET_BINLOG_INSTANCE_STATUS);
        // Converted before the DAO bean is fetched, so a status string fromValue cannot map stops
        // the run before any write.
        TenantBinlogServiceStatus status = TenantBinlogServiceStatus.fromValue(statusStr);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.updateBinlogInstanceStatus(instanceName, binlogClusterId, status);
        log.info("update tenant binlog instance status success, instance={}, status={}", instanceName, status);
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
