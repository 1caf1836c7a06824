package com.veldevel.ocp.core.task.engine.constants;

/**
 * State of a task instance or of one subtask run.
 * IGNORED: a disregardable subtask failed and the flow went on. ROLLED_BACK: the subtask had
 * completed and was rolled back after the flow failed.
 */
public enum TaskState {
    RUNNING,
    SUCCESSFUL,
    FAILED,
    IGNORED,
    ROLLED_BACK;

    public boolean isTerminateState() {
        return this != RUNNING;
    }
}
