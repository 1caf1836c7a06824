package com.veldevel.ocp.core.constant.binlog;

/**
 * Status of one binlog server (one host of a binlog cluster).
 */
public enum BinlogServerStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    DELETING,
    UNAVAILABLE;

    public static BinlogServerStatus fromValue(String value) {
        return valueOf(value.trim().toUpperCase());
    }
}
