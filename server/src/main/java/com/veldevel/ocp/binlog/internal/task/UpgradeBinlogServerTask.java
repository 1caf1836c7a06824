/*
 * Reads the binlog server id from the context and has BinlogOperationManagerImpl upgrade that
 * server, then returns the context unchanged.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

public class UpgradeBinlogServerTask implements Subtask {

    @Override
    public String getName() {
        return "Upgrade binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context ctx) {
        Long binlogServerId = ContextUtils.getBinlogServerId(ctx);

        BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
        binlogOperationManager.upgradeBinlogServer(binlogServerId);

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

    /**
     * Reports that rollback is prohibited for this step. Its rollback method restores nothing, so
     * an upgrade that has run is not undone here.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
