/*
 * Deletes the metadata of the log service servers whose ids come from the SERVER_IDS context key,
 * in one deleteServerMeta call. Only records are removed: no agent request reaches a host, and
 * rollback does nothing.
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
public class DeleteLogServiceServerMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Delete log service server meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // Nothing here checks the list for null, empty or duplicate ids. It goes straight to
        // deleteServerMeta.
        List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.SERVER_IDS);
        log.info("Begin to delete log service server meta, serverIds={}", serverIds);
        Beans.logServiceDaoManager().deleteServerMeta(serverIds);
        log.info("Deleted log service server meta, serverIds={}", serverIds);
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
