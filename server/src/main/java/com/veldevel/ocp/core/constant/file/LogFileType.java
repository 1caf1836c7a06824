package com.veldevel.ocp.core.constant.file;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum LogFileType {

    OBSERVER, OBPROXY, OCP_AGENT, HOST, BINLOG, LOG_SERVICE;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static LogFileType fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (LogFileType e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown LogFileType: " + value);
    }

}
