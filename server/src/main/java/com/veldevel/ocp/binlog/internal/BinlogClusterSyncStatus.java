/*
 * Holds only the logging module, numbered 810, that the cluster sync service uses for its begin
 * and failure messages.
 */
package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.core.logging.LoggingModule;
import com.veldevel.ocp.core.logging.LoggingStatus;

@LoggingStatus.Module(num = 810)
public enum BinlogClusterSyncStatus implements LoggingStatus {
    ;

    public static final LoggingModule SyncBinlogCluster;

    static {
        SyncBinlogCluster = LoggingStatus.moduleGeneral(BinlogClusterSyncStatus.class);
    }
}
