/*
 * Alarm states; OcpAlarmServiceImpl stores the constant name and defaults to ACTIVE.
 */
package com.veldevel.ocp.alarm.model;


public enum OcpAlarmStatus {
    ACTIVE, RESOLVED, SUPPRESSED;
}
