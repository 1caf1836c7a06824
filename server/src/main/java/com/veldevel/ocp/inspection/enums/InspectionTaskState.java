package com.veldevel.ocp.inspection.enums;

/**
 * State of the inspection that produced a report.
 */
public enum InspectionTaskState {
    RUNNING,
    SUCCESSFUL,
    FAILED
}
