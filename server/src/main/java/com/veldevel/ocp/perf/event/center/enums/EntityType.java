/*
 * Kinds of entity an anomaly event can be attached to.
 */
package com.veldevel.ocp.perf.event.center.enums;

public enum EntityType {
    /**
     * host实体类型
     */
    HOST,
    /**
     * tenant实体类型
     */
    TENANT,
}
