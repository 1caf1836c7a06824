/*
 * Prepares stopping a binlog cluster: run records STOPPED as the target status for the servers and
 * the cluster. On rollback it restores the cluster and every listed server to RUNNING in the
 * store. On a retry it does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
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
public class PrepareStopBinlogClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop binlog cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        ctx.put(ContextKey.TARGET_BINLOG_SERVER_STATUS, BinlogServerStatus.STOPPED.name());
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.STOPPED.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Only the rollback branch writes statuses; a retry leaves the stored records untouched.
        if (ContextUtils.isRollback(ctx)) {
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            Long binlogClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.BINLOG_CLUSTER_ID);
            log.info("Update binlog cluster {} status to RUNNING when rollback.", binlogClusterId);
            // The cluster is restored before its servers. Every id in BINLOG_SERVER_IDS is then
            // set to RUNNING with one update per id, whatever state it held before the stop.
            binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
            List<Long> binlogServerIds = ContextUtils.getContextLongList(ctx, ContextKey.BINLOG_SERVER_IDS);
            log.info("Update binlog server {} status to RUNNING when rollback.", binlogServerIds);
            binlogServerIds.forEach(id -> binlogDaoManager.updateServerStatus(id, BinlogServerStatus.RUNNING));
        } else {
            log.info("Do nothing when retry.");
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
