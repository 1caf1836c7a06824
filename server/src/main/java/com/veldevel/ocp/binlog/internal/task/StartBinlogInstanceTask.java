/*
 * Starts one named binlog instance in a binlog cluster and waits until it is reported started; the
 * cluster id and instance name come from the context. Rollback reverses this by stopping the
 * instance and waiting for the stop. It first checks whether the instance is already stopped, so
 * rolling back after a start that never took effect issues no stop command.
 */
package com.veldevel.ocp.binlog.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.BINLOG_INSTANCE_NAME;
import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartBinlogInstanceTask implements Subtask {

    @Override
    public String getName() {
        return "Start binlog instance";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 minutes converted to seconds gives 1800.
        return (int) TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES);
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(BINLOG_CLUSTER_ID);
        String binlogInstanceName = c.get(BINLOG_INSTANCE_NAME);

        BinlogOperationManagerImpl binlogOperationManager = getBean(BinlogOperationManagerImpl.class);
        log.info("Start binlog instance={}", binlogInstanceName);
        binlogOperationManager.startBinlogInstance(binlogClusterId, binlogInstanceName);
        log.info("Wait binlog instance={} started", binlogInstanceName);
        // run completes only once this wait returns, not as soon as the start call does.
        binlogOperationManager.waitBinlogInstanceStarted(binlogClusterId, binlogInstanceName);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback reads the same two context keys as run, so it targets the same instance.
        Long binlogClusterId = c.getLong(BINLOG_CLUSTER_ID);
        String binlogInstanceName = c.get(BINLOG_INSTANCE_NAME);
        BinlogOperationManagerImpl binlogOperationManager = getBean(BinlogOperationManagerImpl.class);
        if (binlogOperationManager.isBinlogInstanceStop(binlogClusterId, binlogInstanceName)) {
            log.info("Binlog instance={} is stopped, will do nothing when rollback.", binlogInstanceName);
            return c;
        }
        log.info("Stop binlog instance={}", binlogInstanceName);
        binlogOperationManager.stopBinlogInstance(binlogClusterId, binlogInstanceName);
        log.info("Wait binlog instance={} stopped", binlogInstanceName);
        // Rollback mirrors run in reverse order: stop, then wait for the stopped state.
        binlogOperationManager.waitBinlogInstanceStopped(binlogClusterId, binlogInstanceName);

        return c;
    }

    @Override
    public void cancel() {
    }

}
