/*
 * A subtask that asks the binlog operation manager to clean a binlog server, using the host id and
 * the install path from the context. Rollback and cancel do nothing, so a cleaned server is not
 * restored.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

public class CleanBinlogServerTask implements Subtask {
    @Override
    public String getName() {
        return "Clean binlog server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context c) {
        Long hostId = ContextUtils.getHostId(c);
        // The install path is read as a raw context value and passed to the manager together with
        // the host id.
        String installPath = c.get(ContextKey.INSTALL_PATH);
        BinlogOperationManagerImpl binlogOperationManager =
                BeanUtils.getBean(BinlogOperationManagerImpl.class);
        binlogOperationManager.cleanBinlogServer(hostId, installPath);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
