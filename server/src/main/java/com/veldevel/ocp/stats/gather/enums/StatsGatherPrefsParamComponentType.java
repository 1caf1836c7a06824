/*
 * Lists the two component kinds, NUMBER and SELECT, for preference parameters.
 */
package com.veldevel.ocp.stats.gather.enums;

public enum StatsGatherPrefsParamComponentType {
    NUMBER,
    SELECT
}
