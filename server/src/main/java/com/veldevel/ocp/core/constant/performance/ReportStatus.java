package com.veldevel.ocp.core.constant.performance;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ReportStatus {

    CREATING, SUCCESSFUL, FAILED;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ReportStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ReportStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ReportStatus: " + value);
    }

}
