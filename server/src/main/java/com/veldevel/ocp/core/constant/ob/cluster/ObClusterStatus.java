package com.veldevel.ocp.core.constant.ob.cluster;

import java.util.Locale;

/**
 * Wire values are the constant names.
 */
public enum ObClusterStatus {

    CREATING, RUNNING, STARTING, STOPPING, STOPPED, RESTARTING, UPGRADING, DELETING, DELETED, UNAVAILABLE, ABANDONED, TAKINGOVER, MOVINGOUT, SWITCHOVER, FAILOVER, AK_ROTATING;

    public String getValue() {
        return name();
    }

    /** The constant named by the value (case-insensitive); throws IllegalArgumentException on an unknown one. */
    public static ObClusterStatus fromValue(String value) {
        if (value != null) {
            String v = value.trim().toUpperCase(Locale.ROOT);
            for (ObClusterStatus e : values()) {
                if (e.name().equals(v)) {
                    return e;
                }
            }
        }
        throw new IllegalArgumentException("unknown ObClusterStatus: " + value);
    }

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isUnavailable() {
        return this == UNAVAILABLE;
    }

    /** Whether the cluster accepts connections in this status: any status but being created, stopped or gone. */
    public boolean canBeConnected() {
        switch (this) {
            case CREATING:
            case STOPPED:
            case DELETING:
            case DELETED:
            case ABANDONED:
            case MOVINGOUT:
                return false;
            default:
                return true;
        }
    }
}
