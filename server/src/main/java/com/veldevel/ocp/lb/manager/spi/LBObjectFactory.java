package com.veldevel.ocp.lb.manager.spi;

/**
 * Builds the implementation of each LB object for one kind of load balancer. Implementations are
 * Spring beans named after their service type. The state set given is the object's configuration
 * (the target for a new object, the stored state otherwise); the manager then sets the object's own
 * state set.
 */
public interface LBObjectFactory {

    AbstractLBLifecycle buildLBService(StateSet stateSet);

    LBInstance buildLBInstance(StateSet stateSet);

    LBResourcePool buildLBResourcePool(StateSet stateSet);

    LBResource buildLBResource(StateSet stateSet);
}
