package com.veldevel.ocp.lb.manager.spi;

/**
 * A resource pool (listener with its backend group) of an instance. The manager sets
 * {@code lbInstance}, the built instance it belongs to, by reflection.
 */
public abstract class LBResourcePool extends AbstractLBLifecycle {

    protected LBInstance lbInstance;
}
