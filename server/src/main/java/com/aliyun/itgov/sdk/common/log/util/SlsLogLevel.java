/*
 * Defines log severities, each with a name and a numeric priority that runs from OFF at 80 down to
 * ALL at 0 in steps of 10, and resolves a name back to its level.
 */
package com.aliyun.itgov.sdk.common.log.util;

import org.apache.commons.lang.StringUtils;

public enum SlsLogLevel {
    OFF("OFF", 80),
    CONFIG("CONFIG", 70),
    FATAL("FATAL", 60),
    ERROR("ERROR", 50),
    WARNING("WARNING", 40),
    INFO("INFO", 30),
    DEBUG("DEBUG", 20),
    TRACE("TRACE", 10),
    ALL("ALL", 0);

    final String value;
    /**
     * Higher means more severe, so levels can be ordered by comparing priorities instead of enum
     * positions.
     */
    final int priority;

    SlsLogLevel(String value, int priority) {
        this.value = value;
        this.priority = priority;
    }

    public String getValue() {
        return value;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Matches names ignoring case, so "warning" yields WARNING; an unknown or null name returns
     * null instead of throwing.
     */
    public static SlsLogLevel parseOf(String logLevel) {
        SlsLogLevel[] values = values();
        for (SlsLogLevel slsLogLevel : values) {
            if (StringUtils.equalsIgnoreCase(slsLogLevel.value, logLevel)) {
                return slsLogLevel;
            }
        }
        return null;
    }
}
