package com.veldevel.ocp.obsdk.accessor.statsgather.enums;

/**
 * TYPE of an optimizer statistics gather task: started by hand or by the auto-gather window.
 */
public enum StatsGatherTaskType {
    MANUAL_GATHER, AUTO_GATHER;

    public static StatsGatherTaskType fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (StatsGatherTaskType t : values()) {
            if (t.name().equalsIgnoreCase(value.trim())) {
                return t;
            }
        }
        return null;
    }
}
