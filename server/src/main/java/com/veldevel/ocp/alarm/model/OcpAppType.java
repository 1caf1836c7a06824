/*
 * Application kinds an alarm target can belong to.
 */
package com.veldevel.ocp.alarm.model;


public enum OcpAppType {
    OB, OBPROXY, HOST, LOG_SERVICE, BINLOG, OCP;
}
