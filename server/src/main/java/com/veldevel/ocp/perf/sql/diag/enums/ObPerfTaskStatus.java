package com.veldevel.ocp.perf.sql.diag.enums;

/**
 * Status values a perf task can carry, RUNNING plus three outcomes.
 */
public enum ObPerfTaskStatus {

    /**
     * success
     */
    SUCCESS,

    /**
     * running
     */
    RUNNING,

    /**
     * expired
     */
    EXPIRED,

    /**
     * failed execution
     */
    FAILED;

}
