/*
 * Maps two auto-gather attributes to string values: lower case for NEXT_DATE, upper case for
 * DURATION.
 */
package com.veldevel.ocp.stats.gather.enums;

public enum AutoStatsGatherAttributes {
    NEXT_DATE("next_date"), DURATION("DURATION");

    private final String value;

    AutoStatsGatherAttributes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
