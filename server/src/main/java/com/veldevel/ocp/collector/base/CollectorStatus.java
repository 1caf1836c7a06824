/*
 * Lists the lifecycle states a collector can be in, each carrying a string.
 */
package com.veldevel.ocp.collector.base;

public enum CollectorStatus {

    CREATED("CREATED"),
    RUNNING("RUNNING"),
    CANCELED("CANCELED"),
    FINISHED("FINISHED"),
    FAILED("FAILED");

    private final String status;

    CollectorStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored string, which equals the constant's own name.
     */
    public String toString() {
        return status;
    }
}
