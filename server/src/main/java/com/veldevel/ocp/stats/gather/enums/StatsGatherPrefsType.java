/*
 * Lists five statistics-gathering preferences, each with the name used to look it up and its
 * default value kept as a string.
 */
package com.veldevel.ocp.stats.gather.enums;

public enum StatsGatherPrefsType {
    ESTIMATE_PERCENT("ESTIMATE_PERCENT", "DBMS_STATS.AUTO_SAMPLE_SIZE"),
    METHOD_OPT("METHOD_OPT", "FOR ALL COLUMNS SIZE AUTO"),
    DEGREE("DEGREE", "1"),
    GRANULARITY("GRANULARITY", "AUTO"),
    CASCADE("CASCADE", "DBMS_STATS.AUTO_CASCADE");

    private final String name;
    private final String defaultValue;

    StatsGatherPrefsType(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Compares names ignoring case, so "degree" yields DEGREE; an unmatched name returns null, and
     * so does a null name, since equalsIgnoreCase(null) is false.
     */
    public static StatsGatherPrefsType fromName(String name) {
        for (StatsGatherPrefsType type : StatsGatherPrefsType.values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
