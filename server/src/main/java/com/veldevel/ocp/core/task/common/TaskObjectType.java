package com.veldevel.ocp.core.task.common;

/**
 * Kind of object a task is tagged with.
 */
public enum TaskObjectType {
    OB_TENANT
}
