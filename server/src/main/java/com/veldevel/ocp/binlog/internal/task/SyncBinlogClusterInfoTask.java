/*
 * Reads the binlog cluster id from the task context and hands it to the resource stat service for
 * a refresh, returning the same context it was given.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogResourceStatService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Reloads resource stats for the binlog cluster and then for its servers. Rollback leaves the
 * loaded stats as they are.
 */
@Slf4j
public class SyncBinlogClusterInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync binlog cluster info";
    }

    @Override
    public int getDefaultTimeout() {
        // The default timeout is 1200, shorter than the 1800 the switch-master subtask uses.
        return 1200;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        // The service is fetched as a bean on each run rather than held in a field.
        BinlogResourceStatService binlogResourceStatService = BeanUtils.getBean(BinlogResourceStatService.class);
        binlogResourceStatService.refreshResourceStats(binlogClusterId);
        // This runs only if the refresh returns normally; an exception skips the log and the
        // return.
        log.info("sync binlog cluster info success");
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
