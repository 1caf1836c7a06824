/*
 * Stops one named binlog instance of a binlog cluster, with both the cluster id and the instance
 * name read from the context. Run asks the operation manager to stop the instance and then blocks
 * until it reports the instance stopped. Rollback reverses this by starting the instance and
 * waiting for it to start. Rollback skips both steps if the instance is already running.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StopBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Stop binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String binlogInstanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(
                BinlogOperationManagerImpl.class);
        log.info("Stop binlog instance={}", binlogInstanceName);
        // The stop request only starts the shutdown. The wait that follows makes the task finish
        // only once the instance is really down, so later steps do not see it still running.
        binlogOperationManager.stopBinlogInstance(binlogClusterId, binlogInstanceName);
        log.info("Wait binlog instance={} stopped", binlogInstanceName);
        binlogOperationManager.waitBinlogInstanceStopped(binlogClusterId, binlogInstanceName);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        String binlogInstanceName = c.get(ContextKey.BINLOG_INSTANCE_NAME);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(
                BinlogOperationManagerImpl.class);
        // This check makes rollback safe to repeat. It also covers a stop that never took effect:
        // in that case the instance is left alone rather than started a second time.
        if (binlogOperationManager.isBinlogInstanceRunning(binlogClusterId, binlogInstanceName)) {
            log.info("Binlog instance={} is running, will do nothing when rollback.", binlogInstanceName);
            return c;
        }
        log.info("Start binlog instance={}", binlogInstanceName);
        binlogOperationManager.startBinlogInstance(binlogClusterId, binlogInstanceName);
        log.info("Wait binlog instance={} started", binlogInstanceName);
        binlogOperationManager.waitBinlogInstanceStarted(binlogClusterId, binlogInstanceName);
        return c;
    }

    @Override
    public void cancel() {

    }
}
