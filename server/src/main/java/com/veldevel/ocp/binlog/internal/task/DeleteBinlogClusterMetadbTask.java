/*
 * Deletes the metadb of the binlog cluster in BINLOG_CLUSTER_ID, as the reverse of the
 * create-metadb task. Unlike that task's rollback, failures here are not caught, so they fail the
 * subtask.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogClusterMetadbManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteBinlogClusterMetadbTask implements Subtask {

    @Override
    public String getName() {
        return "Delete binlog cluster metadb";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogClusterMetadbManager binlogClusterMetadbManager = BeanUtils.getBean(BinlogClusterMetadbManager.class);
        // Any exception from the manager propagates, which makes the subtask fail rather than
        // silently continue.
        binlogClusterMetadbManager.deleteMetadb(binlogClusterId);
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
