/*
 * States a host can take, from NEW to DELETING.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    NEW,
    INSTALLING,
    ONLINE,
    OFFLINE,
    UNINSTALLING,
    DELETING
}
