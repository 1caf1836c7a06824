package com.veldevel.ocp.binlog;

public interface BinlogOperationManager {

    void startBinlogServer(Long id);

    /**
     * Only reports the process state, whereas the next call waits.
     */
    boolean binlogServerProcessExists(Long id);

    void waitBinlogServerAvailable(Long id);

}
