package com.veldevel.ocp.lb.manager.spi;

/**
 * Lifecycle of an LB object: NEW until first created in the load balancer, then NORMAL, or FAILED
 * when creating or repairing it did not succeed.
 */
public enum LBLifecycleState {
    NEW,

    NORMAL,

    FAILED
}
