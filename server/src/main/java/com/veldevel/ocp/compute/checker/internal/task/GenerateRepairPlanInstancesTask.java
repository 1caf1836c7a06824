/*
 * Builds the repair plan instances for the host and operation type read from the task context by
 * delegating to the system checker service. run catches and logs any exception, so this step never
 * fails the task, and rollback changes nothing.
 */
package com.veldevel.ocp.compute.checker.internal.task;

import com.veldevel.ocp.compute.checker.SystemCheckerService;
import com.veldevel.ocp.compute.checker.enums.OperationType;
import com.veldevel.ocp.compute.checker.service.SystemCheckerServiceImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GenerateRepairPlanInstancesTask implements Subtask {

    private SystemCheckerService systemCheckerService;

    @Override
    public String getName() {
        return "Generate repair plan task";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context c) {
        init();
        Long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        OperationType op = OperationType
                .fromValue(ContextUtils.getContextValue(c, ContextKey.SYSTEM_CHECKER_OPERATION));
        // A failure here is only logged, and the context is returned unchanged, as on success.
        try {
            this.systemCheckerService.generateRepairPlanInstances(hostId, op);
        } catch (Exception e) {
            log.error("hostId:{}, generate repair plan instances failed:{}",
                    hostId, e.getMessage());
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Nothing is undone on rollback. Plan instances created by run are left in place.
        return c;
    }

    @Override
    public void cancel() {

    }

    private void init() {
        this.systemCheckerService = BeanUtils.getBean(SystemCheckerServiceImpl.class);
    }
}
