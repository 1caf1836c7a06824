package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a flow. Subtasks are plain objects, not Spring beans; one object serves every
 * branch of its step.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds the run may take before it is cancelled and the step fails; 0 or less means no limit.
     */
    int getDefaultTimeout();

    Context run(Context context);

    Context rollback(Context context);

    void cancel();

    /**
     * Runs the step again after a failure; by default the same as {@link #run}.
     */
    default Context retry(Context context) {
        return run(context);
    }

    default int getTimeout() {
        return getDefaultTimeout();
    }

    /**
     * True keeps this step out of rollback when the flow fails.
     */
    default boolean prohibitRollback() {
        return false;
    }

    /**
     * True lets the flow go on when this step fails.
     */
    default boolean disregardable() {
        return false;
    }
}
