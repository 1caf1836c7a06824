package com.veldevel.ocp.lb.manager.spi;

/**
 * An LB object as the load balancer sees it: its state set is its current state, and each transition
 * brings it to a target state set. Transitions return false when the load balancer refused, with the
 * reason in the error code and message.
 */
public interface LBLifecycle extends StateSet {

    LBLifecycleState getLifecycleState();

    void setLifecycleState(LBLifecycleState lifecycleState);

    boolean fromNewToNormal(StateSet stateSet);

    boolean updateInStateOfNormal(StateSet stateSet);

    boolean fromFailedToNormal(StateSet stateSet);

    boolean toEvicted();

    /**
     * Health check against the load balancer; problems go to the error code and message.
     */
    void check();

    /**
     * Masks secrets in the state set before it is shown.
     */
    void desensitization();

    int getErrorCode();

    String getErrorMessage();
}
