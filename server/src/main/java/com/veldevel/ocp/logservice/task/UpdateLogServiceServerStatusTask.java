/*
 * Sets a batch of log service servers to a target status taken from the task context. Ids are read
 * from either the single-id key or the list key, and an empty result fails the task with a context
 * error. The status value is converted to the enum and applied in one batch update through the DAO
 * manager. Rollback and cancel are no-ops.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class UpdateLogServiceServerStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update log service server status";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> serverIds =
                ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_SERVER_ID, ContextKey.LOG_SERVICE_SERVER_IDS);
        // The error always names the list key, even when the caller meant to supply the single-id
        // key. Without this check an empty batch update would silently do nothing.
        ExceptionUtils.require(CollectionUtils.isNotEmpty(serverIds),
                ErrorCodes.TASK_CONTEXT_ERROR, ContextKey.LOG_SERVICE_SERVER_IDS.getValue());

        LogServiceServerStatus targetStatus =
                LogServiceServerStatus.fromValue(ctx.get(ContextKey.TARGET_LOG_SERVICE_SERVER_STATUS));
        Beans.logServiceDaoManager().batchUpdateLogServiceServerStatus(serverIds, targetStatus);
        log.info("Updated log service server status, serverIds={}, status={}", serverIds, targetStatus);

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
