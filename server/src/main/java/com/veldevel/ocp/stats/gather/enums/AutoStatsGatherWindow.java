/*
 * Names the seven weekday gather windows, numbering them 1 for Monday through 7 for Sunday, and
 * maps a window name back to its constant.
 */
package com.veldevel.ocp.stats.gather.enums;

import org.apache.commons.lang3.StringUtils;

public enum AutoStatsGatherWindow {
    MONDAY_WINDOW("MONDAY_WINDOW", 1),
    TUESDAY_WINDOW("TUESDAY_WINDOW", 2),
    WEDNESDAY_WINDOW("WEDNESDAY_WINDOW", 3),
    THURSDAY_WINDOW("THURSDAY_WINDOW", 4),
    FRIDAY_WINDOW("FRIDAY_WINDOW", 5),
    SATURDAY_WINDOW("SATURDAY_WINDOW", 6),
    SUNDAY_WINDOW("SUNDAY_WINDOW", 7);

    private final String name;

    private final int value;

    AutoStatsGatherWindow(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches ignoring case, so "monday_window" gives MONDAY_WINDOW; an unknown or null name
     * returns null instead of throwing, so callers must check.
     */
    public static AutoStatsGatherWindow fromWindowName(String windowName) {
        for (AutoStatsGatherWindow e : AutoStatsGatherWindow.values()) {
            if (StringUtils.equalsIgnoreCase(e.getName(), windowName)) {
                return e;
            }
        }
        return null;
    }

}
