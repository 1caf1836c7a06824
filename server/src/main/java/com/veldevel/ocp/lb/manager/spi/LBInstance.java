package com.veldevel.ocp.lb.manager.spi;

/**
 * A load-balancer instance. The manager sets {@code lbService}, the built service it belongs to, by
 * reflection.
 */
public abstract class LBInstance extends AbstractLBLifecycle {

    protected AbstractLBLifecycle lbService;
}
