package com.veldevel.ocp.core.metadb.repo.logservice.enums;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Status of a log service cluster, stored by name; wire values are the constant names.
 */
public enum LogServiceClusterStatus {
    CREATING, RUNNING, STOPPED, STARTING, STOPPING, RESTARTING, DELETING, OPERATING, AK_ROTATING, UNAVAILABLE,
    DEPRECATED;

    private static final Set<LogServiceClusterStatus> IN_OPERATION = EnumSet.of(CREATING, STARTING, STOPPING,
            RESTARTING, DELETING, OPERATING, AK_ROTATING);

    /** Stop, restart and server operations may be started by hand from these. */
    private static final Set<LogServiceClusterStatus> MANUAL_OPERATE = EnumSet.of(RUNNING, UNAVAILABLE);

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static LogServiceClusterStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (LogServiceClusterStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown LogServiceClusterStatus: " + value);
    }

    /** A flow is running on the cluster. */
    public boolean isInOperation() {
        return IN_OPERATION.contains(this);
    }

    public boolean canManualOperate() {
        return MANUAL_OPERATE.contains(this);
    }
}
