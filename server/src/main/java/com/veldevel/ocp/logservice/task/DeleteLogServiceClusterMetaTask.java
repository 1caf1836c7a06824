/*
 * Removes the stored metadata of a whole log service cluster, named by the context cluster id,
 * through LogServiceClusterServiceImpl.deleteClusterInfo. It makes no agent call, and rollback
 * returns the context untouched, so a deletion done here is not undone by this task.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceClusterServiceImpl;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteLogServiceClusterMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Delete log service cluster meta";
    }

    @Override
    public int getDefaultTimeout() {
        // The same 300 as the other metadata-deleting tasks; no host work runs in this one.
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        log.info("Begin to delete log service cluster meta, clusterId={}", clusterId);
        BeanUtils.getBean(LogServiceClusterServiceImpl.class).deleteClusterInfo(clusterId);
        log.info("Deleted log service cluster meta, clusterId={}", clusterId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
