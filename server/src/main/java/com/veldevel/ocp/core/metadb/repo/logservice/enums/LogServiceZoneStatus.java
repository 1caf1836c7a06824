package com.veldevel.ocp.core.metadb.repo.logservice.enums;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Status of a log service zone, stored by name; wire values are the constant names.
 */
public enum LogServiceZoneStatus {
    CREATING, RUNNING, STARTING, STOPPING, STOPPED, RESTARTING, DELETING, UNAVAILABLE;

    private static final Set<LogServiceZoneStatus> IN_OPERATION = EnumSet.of(CREATING, STARTING, STOPPING, RESTARTING, DELETING);

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static LogServiceZoneStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (LogServiceZoneStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown LogServiceZoneStatus: " + value);
    }

    /** A flow is running on the zone. */
    public boolean isOperation() {
        return IN_OPERATION.contains(this);
    }
}
