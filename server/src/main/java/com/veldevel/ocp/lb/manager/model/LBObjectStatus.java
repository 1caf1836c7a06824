package com.veldevel.ocp.lb.manager.model;

/**
 * Status of an LB object as shown to callers.
 */
public enum LBObjectStatus {
    NORMAL,

    FAILED
}
