/*
 * Life-cycle states of a report, stored by name in report_center_summary.
 */
package com.veldevel.ocp.core.metadb.repo.reportcenter;

public enum ReportStatus {
    CREATING,
    SUCCESSFUL,
    FAILED
}
