/*
 * Validates a pending log service AK rotation. It passes the cluster id and the new credential id
 * from the context to rotateAkPreCheck0, and fails the task with
 * LOG_SERVICE_ROTATE_AK_PRECHECK_FAILED when the result is not valid.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RotateLogserviceAkPrecheckTask implements Subtask {

    @Override
    public String getName() {
        return "Rotate logservice ak precheck";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context ctx) {
        Long logserviceClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        Long newCredentialId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_NEW_CREDENTIAL_ID);

        CommonCheckResult result = Beans.logServiceClusterService().rotateAkPreCheck0(logserviceClusterId, newCredentialId);
        if (!result.getValid()) {
            // Every check item's error message is collected so the thrown error lists all reasons
            // at once, joined with semicolons. For reasons a and b the message is "a; b".
            List<String> failedReasons = result.getCheckResults().stream()
                    .map(CommonCheckResult.CheckErrorItem::getErrorMessage)
                    .toList();

            log.error("Rotate logservice cluster {} ak precheck failed, reasons:", logserviceClusterId);
            // Each reason is logged as its own error line under the summary line.
            failedReasons.forEach(log::error);

            ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_ROTATE_AK_PRECHECK_FAILED, String.join("; ", failedReasons));
        }

        log.info("Rotate logservice cluster {} ak precheck success.", logserviceClusterId);
        return ctx;
    }

    /**
     * Run writes nothing to the context, so rollback returns it unchanged.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
