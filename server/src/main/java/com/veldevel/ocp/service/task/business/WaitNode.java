package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * Joins: the engine starts a step only after every branch of the step before it has finished, so
 * this step itself does nothing.
 */
public class WaitNode implements Subtask {

    @Override
    public String getName() {
        return "Wait";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context c) {
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }
}
