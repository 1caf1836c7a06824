/*
 * Two constants, SYNC and ASYNC, with no behaviour of their own.
 */
package com.veldevel.ocp.obsdk.accessor.standby.model;


public enum LogTransportMode {
    SYNC, ASYNC;
}
