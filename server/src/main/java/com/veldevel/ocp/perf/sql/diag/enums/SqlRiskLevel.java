/*
 * Risk grades; SqlDiagnoseType constants use HIGH, MEDIUM or LOW, none NORMAL.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

public enum SqlRiskLevel {

    /**
     * HIGH
     */
    HIGH,

    /**
     * MEDIUM
     */
    MEDIUM,

    /**
     * LOW
     */
    LOW,

    /**
     * NORMAL
     */
    NORMAL

}
