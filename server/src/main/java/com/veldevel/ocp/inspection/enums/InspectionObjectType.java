package com.veldevel.ocp.inspection.enums;

/**
 * Kinds of object an inspection runs on.
 */
public enum InspectionObjectType {
    HOST
}
