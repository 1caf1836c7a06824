/*
 * Lifecycle states of a report: being created, then succeeded or failed.
 */
package com.veldevel.ocp.perf.awr.enums;

public enum ObReportStatus {

    CREATING,

    SUCCESSFUL,

    FAILED;

}
