/*
 * Starts one binlog server and waits until it is reported started, with the server id taken from
 * the context. Unlike the restart task, run does not wait for the server to become available.
 * retry simply reruns run. Rollback stops the server and waits for the stop, but only if the
 * server process exists, so a start that never launched the process rolls back as a no-op.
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
public class StartBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Start binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 minutes converted to seconds gives 1800.
        return (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context c) {
        try {
            Long binlogServerId = ContextUtils.getBinlogServerId(c);
            BinlogOperationManagerImpl binlogOperationManager = getBean(BinlogOperationManagerImpl.class);

            log.info("start binlog server...");
            binlogOperationManager.startBinlogServer(binlogServerId);
            log.info("wait binlog server started...");
            binlogOperationManager.waitBinlogServerStarted(binlogServerId);

            return c;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public Context retry(Context c) {
        // A retry reissues both the start and the wait from the beginning.
        return run(c);
    }

    @Override
    public Context rollback(Context c) {
        try {
            Long binlogServerId = ContextUtils.getBinlogServerId(c);
            BinlogOperationManagerImpl binlogOperationManager = getBean(BinlogOperationManagerImpl.class);
            // Without a running process there is nothing to stop, so rollback returns the context
            // unchanged.
            if (!binlogOperationManager.binlogServerProcessExists(binlogServerId)) {
                log.info("logproxy process is not exist, will do nothing when rollback.");
                return c;
            }

            log.info("stop binlog server...");
            binlogOperationManager.stopBinlogServer(binlogServerId);
            log.info("wait binlog server stopped...");
            // Rollback returns only after the stop has been confirmed.
            binlogOperationManager.waitBinlogServerStopped(binlogServerId);
            return c;
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @Override
    public void cancel() {

    }

}
