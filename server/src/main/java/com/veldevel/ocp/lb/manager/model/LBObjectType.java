package com.veldevel.ocp.lb.manager.model;

/**
 * Levels of the LB object tree, from the root down.
 */
public enum LBObjectType {
    LB_SERVICE,

    LB_INSTANCE,

    LB_RESOURCE_POOL,

    LB_RESOURCE
}
