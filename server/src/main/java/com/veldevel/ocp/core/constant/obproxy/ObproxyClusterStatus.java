/*
 * States an obproxy cluster can take; plain constants only.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyClusterStatus {
    CREATING,
    RUNNING,
    OPERATING,
    UNAVAILABLE,
    DELETING,
    TAKING_OVER
}
