package com.veldevel.ocp.core.constant.binlog;

import java.util.EnumSet;
import java.util.Set;

/**
 * Status of a binlog cluster. The operation statuses mark a flow in progress on the cluster.
 */
public enum BinlogClusterStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    OPERATING,
    DELETING,
    UNAVAILABLE;

    private static final Set<BinlogClusterStatus> OPERATION_STATUSES =
            EnumSet.of(CREATING, STARTING, STOPPING, RESTARTING, UPGRADING, OPERATING, DELETING);

    public boolean isOperation() {
        return OPERATION_STATUSES.contains(this);
    }

    public static Set<BinlogClusterStatus> nonOperationStatuses() {
        return EnumSet.complementOf(EnumSet.copyOf(OPERATION_STATUSES));
    }

    /**
     * Accepts the name in any case.
     */
    public static BinlogClusterStatus fromValue(String value) {
        return valueOf(value.trim().toUpperCase());
    }
}
