/*
 * A subtask that uninstalls and cleans up the binlog upgrade package for the binlog server id held
 * in the context, through the binlog operation manager. Rollback only logs, and cancel is empty.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanBinlogUpgradeRpm implements Subtask {
    @Override
    public String getName() {
        return "Clean binlog upgrade tmp file";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        // Unlike the host-based tasks, this one is keyed by the binlog server id, so the context
        // must carry that id.
        Long binlogServerId = ContextUtils.getBinlogServerId(c);
        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        binlogOperationManager.uninstallAndCleanUpgradeRpm(binlogServerId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback only writes a log line and returns the context, so the removed upgrade files
        // are not restored.
        log.info("Do nothing when rollback.");
        return c;
    }

    @Override
    public void cancel() {

    }
}
