package com.veldevel.ocp.core.metadb.repo.logservice.enums;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Status of a log service server, stored by name; wire values are the constant names.
 */
public enum LogServiceServerStatus {
    CREATING, RUNNING, STARTING, STOPPING, STOPPED, RESTARTING, UNAVAILABLE;

    private static final Set<LogServiceServerStatus> IN_OPERATION = EnumSet.of(CREATING, STARTING, STOPPING, RESTARTING);

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static LogServiceServerStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (LogServiceServerStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown LogServiceServerStatus: " + value);
    }

    /** A flow is running on the server. */
    public boolean isOperation() {
        return IN_OPERATION.contains(this);
    }
}
