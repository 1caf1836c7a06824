/*
 * Names the dashboard modules that overview statistics are grouped by; each constant carries the
 * lowercase key used in JSON, and Jackson maps incoming text to a constant through fromValue.
 */
package com.veldevel.ocp.statistics.overview.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.Getter;

public enum OverviewStatisticModule {

    CLUSTER("cluster"),
    TENANT("tenant"),
    OBPROXY("obproxy"),
    HOST("host"),
    ALARM("alarm"),
    BACKUP("backup"),
    TASK("task"),
    PERFORMANCE("performance");

    @Getter
    private final String moduleName;

    private OverviewStatisticModule(String moduleName) {
        this.moduleName = moduleName;
    }

    @JsonCreator
    public static OverviewStatisticModule fromValue(String text) {
        // The match ignores case, so "Cluster" and "CLUSTER" both give CLUSTER; unknown or null
        // text falls through and returns null instead of throwing.
        for (OverviewStatisticModule b : OverviewStatisticModule.values()) {
            if (String.valueOf(b.moduleName)
                    .equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }

}
