package com.veldevel.ocp.inspection.enums;

/**
 * Risk level of an inspection item whose check does not hold.
 */
public enum InspectionRiskLevel {
    HIGH,
    MEDIUM,
    LOW
}
