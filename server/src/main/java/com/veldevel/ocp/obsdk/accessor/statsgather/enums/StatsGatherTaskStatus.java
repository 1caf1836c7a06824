/*
 * fromValue trims the text and matches it case-insensitively. Null or unknown text gives null,
 * which getTaskStatus treats as RUNNING.
 */
package com.veldevel.ocp.obsdk.accessor.statsgather.enums;

/**
 * STATUS of an optimizer statistics gather task.
 */
public enum StatsGatherTaskStatus {
    RUNNING, SUCCESS, FAILED;

    public static StatsGatherTaskStatus fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (StatsGatherTaskStatus s : values()) {
            if (s.name().equalsIgnoreCase(value.trim())) {
                return s;
            }
        }
        return null;
    }
}
