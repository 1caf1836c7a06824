/*
 * A fixed set of server states, including an UNKNOWN constant.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;


public enum ObServerInnerStatus {
    ACTIVE, INACTIVE, DELETING, TAKEOVER_BY_RS, UNKNOWN;
}
