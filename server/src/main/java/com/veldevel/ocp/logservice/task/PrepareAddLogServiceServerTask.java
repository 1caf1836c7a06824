/*
 * Step before servers are added to a log service cluster: run does nothing. rollback deletes the
 * server metadata whose ids are in LOG_SERVICE_SERVER_IDS, but only when ContextUtils.isRollback
 * reports true for the context.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareAddLogServiceServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare add log service server";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // do nothing
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        if (ContextUtils.isRollback(ctx)) {
            deleteServerInfo(ctx);
        }
        return ctx;
    }

    private void deleteServerInfo(Context ctx) {
        // The ids are taken as a list of longs from the context, so the rows removed are those the
        // flow recorded under this key, not ones looked up from hosts or the cluster.
        List<Long> logserviceServerIds = ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_SERVER_IDS);
        Beans.logServiceDaoManager().deleteServerMeta(logserviceServerIds);
        log.info("Delete logservice servers info done, logserviceServerIds={}", logserviceServerIds);
    }

    @Override
    public void cancel() {

    }
}
