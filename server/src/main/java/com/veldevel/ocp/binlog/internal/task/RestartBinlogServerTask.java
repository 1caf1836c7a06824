/*
 * Restarts one binlog server as a subtask. run reads the server id from the context and drives the
 * shared operation manager through five steps in a fixed order: stop, wait until stopped, start,
 * wait until started, wait until available. Each call finishes before the next one is issued.
 * Rollback and cancel do nothing, so a failed restart leaves the server in whatever state the last
 * completed step reached.
 */
package com.veldevel.ocp.binlog.internal.task;

import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestartBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Restart binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 minutes converted to seconds gives 1800, which fits easily in an int.
        return (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        BinlogOperationManagerImpl binlogOperationManager = getBean(BinlogOperationManagerImpl.class);

        log.info("stop binlog server...");
        binlogOperationManager.stopBinlogServer(binlogServerId);
        log.info("wait binlog server stopped...");
        // The start is issued only after this wait returns, so it never overlaps a stop that is
        // still in progress.
        binlogOperationManager.waitBinlogServerStopped(binlogServerId);
        log.info("start binlog server...");
        binlogOperationManager.startBinlogServer(binlogServerId);
        log.info("wait binlog server started...");
        binlogOperationManager.waitBinlogServerStarted(binlogServerId);
        log.info("wait binlog server available...");
        // Reaching the started state is not enough for the task to succeed; this last wait also
        // requires the server to be available.
        binlogOperationManager.waitBinlogServerAvailable(binlogServerId);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
