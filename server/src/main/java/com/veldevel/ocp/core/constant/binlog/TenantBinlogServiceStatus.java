package com.veldevel.ocp.core.constant.binlog;

import java.util.EnumSet;
import java.util.Set;

/**
 * Status of a tenant binlog service and of its binlog instances. fromValue also reads the state
 * strings the binlog service reports ("Running", "Stop", "Failed", "Offline", "Grayscale", ...).
 */
public enum TenantBinlogServiceStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    OPERATING,
    SWITCH_MASTER,
    GRAYSCALE,
    FAILED,
    OFFLINE,
    UNAVAILABLE;

    private static final Set<TenantBinlogServiceStatus> OPERATION_STATUSES =
            EnumSet.of(CREATING, STARTING, STOPPING, RESTARTING, UPGRADING, OPERATING, SWITCH_MASTER);

    public boolean isOperation() {
        return OPERATION_STATUSES.contains(this);
    }

    public static Set<TenantBinlogServiceStatus> nonOperationStatuses() {
        return EnumSet.complementOf(EnumSet.copyOf(OPERATION_STATUSES));
    }

    public static TenantBinlogServiceStatus fromValue(String value) {
        String normalized = value.trim().toUpperCase().replace(' ', '_');
        switch (normalized) {
            case "STOP":
                return STOPPED;
            case "INIT":
                return STARTING;
            case "SWITCHMASTER":
                return SWITCH_MASTER;
            default:
                return valueOf(normalized);
        }
    }
}
