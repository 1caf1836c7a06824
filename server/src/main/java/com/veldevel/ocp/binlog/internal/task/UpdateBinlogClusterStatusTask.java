/*
 * Subtask that reads a binlog cluster id and a target status string from the task context,
 * converts the string to a BinlogClusterStatus and writes it through the BinlogDaoManager bean.
 * Rollback returns the context unchanged and cancel does nothing, so the new status stays even if
 * a later step fails.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update binlog cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String statusStr = ctx.get(ContextKey.TARGET_BINLOG_CLUSTER_STATUS);
        // The context carries the status as its string value, so it is mapped back to the enum
        // before the DAO write.
        BinlogClusterStatus status = BinlogClusterStatus.fromValue(statusStr);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.updateClusterStatus(binlogClusterId, status);
        log.info("updated binlog cluster status to {}", status);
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
