/*
 * Runs the sync service's instance sync for the binlog cluster whose id is in the context. It logs
 * success only after the sync returns without throwing. Rollback changes nothing, because the sync
 * is not undone.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogInstanceSyncService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncBinlogInstanceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync binlog instance info";
    }

    @Override
    public int getDefaultTimeout() {
        // This task's default timeout, 1200, is shorter than the 1800 used by the other binlog
        // tasks.
        return 1200;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogInstanceSyncService binlogInstanceSyncService = BeanUtils.getBean(BinlogInstanceSyncService.class);
        binlogInstanceSyncService.syncInstances(binlogClusterId);
        log.info("sync binlog instance info success");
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
