/*
 * Preparation step for adding binlog instances. run writes RUNNING as both the target cluster
 * status and the target instance status into the shared context, where other subtasks using that
 * context can read them. rollback acts only when the context reports a rollback, and then puts the
 * cluster's stored status back to RUNNING.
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

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareAddBinlogInstanceTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare add binlog instances";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 minutes, i.e. 1800 seconds.
        return (int) TimeUnit.MINUTES.toSeconds(30);
    }

    @Override
    public Context run(Context ctx) {
        // Statuses are stored as enum names, so a reader must map them back with valueOf on the
        // matching enum.
        ctx.put(ContextKey.TARGET_BINLOG_CLUSTER_STATUS, BinlogClusterStatus.RUNNING.name());
        ctx.put(ContextKey.TARGET_BINLOG_INSTANCE_STATUS, TenantBinlogServiceStatus.RUNNING.name());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Outside a rollback flagged on the context this method changes nothing and just returns
        // the context.
        if (ContextUtils.isRollback(ctx)) {
            BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
            // Long.parseLong throws NumberFormatException when the cluster id key is missing
            // (null) or not numeric.
            Long binlogClusterId = Long.parseLong(ctx.get(ContextKey.BINLOG_CLUSTER_ID));
            binlogDaoManager.updateClusterStatus(binlogClusterId, BinlogClusterStatus.RUNNING);
            log.info("Update binlog cluster (id={}) status to RUNNING when rollback.", binlogClusterId);
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
