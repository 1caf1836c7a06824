/*
 * A subtask that runs the binlog dependency check for the host taken from the context, delegating
 * to the binlog operation manager. It leaves nothing to undo on rollback and reports itself as
 * disregardable to the task framework.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckBinlogDepsTask implements Subtask {
    @Override
    public String getName() {
        return "Check binlog dependencies";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        // The host id is read from the context, so the flow must set it before this subtask runs.
        Long hostId = ContextUtils.getHostId(c);
        BinlogOperationManagerImpl binlogOperationManager =
                BeanUtils.getBean(BinlogOperationManagerImpl.class);
        binlogOperationManager.checkBinlogDeps(hostId);
        log.info("check binlog dependencies success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

    /**
     * Returning true marks this subtask as disregardable for the task framework.
     */
    @Override
    public boolean disregardable() {
        return true;
    }
}
