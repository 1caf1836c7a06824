/*
 * States one obproxy server can take; plain constants only.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyServerStatus {
    CREATING,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    UNAVAILABLE,
    DELETING
}
