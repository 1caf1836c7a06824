/*
 * The kinds of object an alarm target's scope can name.
 */
package com.veldevel.ocp.alarm.model;


public enum OcpAlarmScope {
    CLUSTER, TENANT, HOST, SERVER, ZONE, OBPROXY;
}
