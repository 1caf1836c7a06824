/*
 * Sets a batch of log service zones to a target status taken from the task context. Ids come from
 * either the single-id key or the list key, and an empty result fails the task with a context
 * error. The status value is converted to the enum and applied in one batch update through the DAO
 * manager. Rollback and cancel are no-ops.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;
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
public class UpdateLogServiceZoneStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update log service zone status";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> zoneIds =
                ContextUtils.getContextLongList(ctx, ContextKey.LOG_SERVICE_ZONE_ID, ContextKey.LOG_SERVICE_ZONE_IDS);
        // The error always reports the list key, even when the single-id key was the one expected.
        // Without this check an empty batch update would silently do nothing.
        ExceptionUtils.require(CollectionUtils.isNotEmpty(zoneIds),
                ErrorCodes.TASK_CONTEXT_ERROR, ContextKey.LOG_SERVICE_ZONE_IDS.getValue());

        LogServiceZoneStatus targetStatus =
                LogServiceZoneStatus.fromValue(ctx.get(ContextKey.TARGET_LOG_SERVICE_ZONE_STATUS));
        Beans.logServiceDaoManager().batchUpdateLogServiceZoneStatus(zoneIds, targetStatus);
        log.info("Updated log service zone status, zoneIds={}, status={}", zoneIds, targetStatus);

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
