package com.veldevel.ocp.lb.manager.spi;

/**
 * A backend resource of a pool. The manager sets {@code lbResourcePool}, the built pool it belongs to,
 * by reflection.
 */
public abstract class LBResource extends AbstractLBLifecycle {

    protected LBResourcePool lbResourcePool;
}
