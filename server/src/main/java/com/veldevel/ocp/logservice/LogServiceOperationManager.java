/*
 * Starts a log service server's process, checks that it exists, and waits for it to start, each by
 * server id.
 */
package com.veldevel.ocp.logservice;

public interface LogServiceOperationManager {
    void startLogServiceServer(Long serverId);

    boolean logServiceServerProcessExists(Long serverId);

    void waitLogServiceServerStarted(Long serverId);
}
