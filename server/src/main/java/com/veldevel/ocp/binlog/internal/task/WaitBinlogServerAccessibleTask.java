/*
 * Blocks until the binlog server whose id is in the context is reported available. The waiting
 * itself is delegated to BinlogOperationManagerImpl.waitBinlogServerAvailable, and the context is
 * returned unchanged once that call completes.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogOperationManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitBinlogServerAccessibleTask implements Subtask {

    @Setter(AccessLevel.PACKAGE)
    private int waitSeconds = 3;

    @Override
    public String getName() {
        return "Wait binlog server accessible";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context c) {
        try {
            Long binlogServerId = ContextUtils.getBinlogServerId(c);
            BinlogOperationManagerImpl binlogOperationManager = BeanUtils.getBean(BinlogOperationManagerImpl.class);
            binlogOperationManager.waitBinlogServerAvailable(binlogServerId);
            return c;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
