/*
 * Stops one binlog server and waits until the manager reports it stopped, using the server id
 * taken from the context. A retry repeats the whole stop-and-wait sequence. Rollback starts the
 * server again and waits for it, unless its process still exists.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StopBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Stop binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(
                BinlogOperationManagerImpl.class);
        log.info("stop binlog server...");
        binlogOperationManager.stopBinlogServer(binlogServerId);
        log.info("wait binlog server stopped...");
        binlogOperationManager.waitBinlogServerStopped(binlogServerId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Stop followed by wait can simply be repeated, so a retry just runs the whole sequence
        // again.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(
                BinlogOperationManagerImpl.class);
        // If the process still exists, the stop never completed, so rollback neither starts it nor
        // waits.
        if (binlogOperationManager.binlogServerProcessExists(binlogServerId)) {
            log.info("logproxy process is exist, will do nothing when rollback.");
            return ctx;
        }
        log.info("start binlog server...");
        binlogOperationManager.startBinlogServer(binlogServerId);
        log.info("wait binlog server started...");
        binlogOperationManager.waitBinlogServerStarted(binlogServerId);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
