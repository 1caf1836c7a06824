/*
 * Two-valued scope for a parameter: cluster-wide or per server.
 */
package com.veldevel.ocp.logservice.model;

public enum LogServiceParameterScope {
    CLUSTER,
    SERVER
}
