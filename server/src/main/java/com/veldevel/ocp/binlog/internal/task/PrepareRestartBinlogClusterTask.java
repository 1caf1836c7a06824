/*
 * Prepares a binlog cluster restart by recording RUNNING as the target status for both the servers
 * and the cluster in the context. On a rollback it asks the operation manager to re-derive the
 * cluster and server statuses by checking the hosts. On a retry it changes nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartBinlogClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare restart binlog cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The same callback serves both rollback and retry; only the rollback branch touches
        // stored statuses.
        if (ContextUtils.isRollback(ctx)) {
            log.info("Update binlog cluster and server status by checking whether process exists on host.");
            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            Long binlogClusterId = ctx.getLong(ContextKey.BINLOG_CLUSTER_ID);
            // Every server id listed under BINLOG_SERVER_IDS goes into a single call together with
            // the cluster id, so the whole set is checked at once.
            List<Long> binlogServerIds = ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVER_IDS);
            binlogOperationManager.validateAndModifyAllStatusClusterAndServer(binlogClusterId, binlogServerIds);
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
