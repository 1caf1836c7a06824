package com.veldevel.ocp.core.task.common;

/**
 * How a step split over a context list runs its branches.
 */
public enum SplitMethod {
    PARALLEL,
    SERIAL
}
