package com.veldevel.ocp.core.metadb.repo.reportcenter;

/**
 * What a report is about; stored by name in report_center_summary and report_center_field.
 */
public enum ReportType {
    CLUSTER,
    TENANT,
    HOST,
    OBPROXY,
    BINLOG,
    ARBITRATION;

    /** The type with the given name (as {@link #name()} gives it), ignoring case. */
    public static ReportType fromName(String name) {
        for (ReportType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown report type: " + name);
    }
}
