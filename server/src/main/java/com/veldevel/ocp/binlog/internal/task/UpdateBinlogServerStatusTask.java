/*
 * Subtask that sets one binlog server to a target status: it takes the server id from the context
 * through ContextUtils.getBinlogServerId, converts the target status string to a
 * BinlogServerStatus and writes it through the BinlogDaoManager bean. Rollback and cancel do
 * nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogDaoManager;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateBinlogServerStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update binlog server status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        // The server id comes through a helper rather than a plain key read, unlike the cluster
        // and instance ids in the sibling tasks.
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        String statusStr = ctx.get(ContextKey.TARGET_BINLOG_SERVER_STATUS);
        BinlogServerStatus status = BinlogServerStatus.fromValue(statusStr);

        BinlogDaoManager binlogDaoManager = BeanUtils.getBean(BinlogDaoManager.class);
        binlogDaoManager.updateServerStatus(binlogServerId, status);
        log.info("updated binlog server status to {}", status);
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
