/*
 * Creates the metadb for the binlog cluster named by BINLOG_CLUSTER_ID. Its rollback deletes that
 * metadb again, and a failed deletion is logged instead of thrown.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.binlog.internal.BinlogClusterMetadbManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateBinlogClusterMetadbTask implements Subtask {

    @Override
    public String getName() {
        return "Create binlog cluster metadb";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context c) {
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogClusterMetadbManager binlogClusterMetadbManager = BeanUtils.getBean(BinlogClusterMetadbManager.class);
        binlogClusterMetadbManager.createMetadb(binlogClusterId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback reads the same cluster id as run, so it targets the metadb that run created.
        Long binlogClusterId = c.getLong(ContextKey.BINLOG_CLUSTER_ID);
        BinlogClusterMetadbManager binlogClusterMetadbManager = BeanUtils.getBean(BinlogClusterMetadbManager.class);
        try {
            binlogClusterMetadbManager.deleteMetadb(binlogClusterId);
        } catch (Exception e) {
            // Only the exception message is logged and the error is swallowed, so a failed
            // deletion never fails the rollback itself.
            log.warn("delete binlog cluster metadb failed, error message: {}", e.getMessage());
        }
        return c;
    }

    @Override
    public void cancel() {}
}
