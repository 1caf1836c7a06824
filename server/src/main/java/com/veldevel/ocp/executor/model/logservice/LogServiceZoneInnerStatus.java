/*
 * State of a log-service zone, held by LogServiceZoneInfo.
 */
package com.veldevel.ocp.executor.model.logservice;

public enum LogServiceZoneInnerStatus {
    ACTIVE,
    INACTIVE
}
