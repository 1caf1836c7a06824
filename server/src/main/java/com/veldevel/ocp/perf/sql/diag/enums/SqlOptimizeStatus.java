/*
 * Outcome of an SQL optimization action: SUCCESSFUL or FAILED.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

public enum SqlOptimizeStatus {

    /**
     * successful
     */
    SUCCESSFUL,

    /**
     * failed
     */
    FAILED

}
