/*
 * One of two modes, DIRECT or PROXY, held by ConnectProperties.
 */
package com.veldevel.ocp.obsdk.connector;


public enum ConnectionMode {
    DIRECT, PROXY;
}
