/*
 * Deletes the stored information for the binlog cluster in BINLOG_CLUSTER_ID through the cluster
 * service. This makes it a one-way cleanup step, since its rollback does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogClusterServiceImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteBinlogClusterInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete binlog cluster info";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogClusterServiceImpl binlogClusterService = BeanUtils.getBean(BinlogClusterServiceImpl.class);
        // Only the cluster id from the context is passed, so this step relies on BINLOG_CLUSTER_ID
        // being set by the flow before it runs.
        binlogClusterService.deleteBinlogClusterInfo(binlogClusterId);
        log.info("delete binlog cluster info done, binlogClusterId={}", binlogClusterId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // ignored
        return c;
    }

    @Override
    public void cancel() {}
}
