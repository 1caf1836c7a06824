/*
 * State of a log-service server, as held in LogServiceServerInfo and LogServiceLnStatus.
 */
package com.veldevel.ocp.executor.model.logservice;

public enum LogServiceServerInnerStatus {
    ACTIVE,
    INACTIVE
}
