/*
 * Maps JSON with includeTargets and excludeTargets arrays into two lists of report target
 * instances.
 */
package com.veldevel.ocp.report.center.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class ReportTarget {

    /**
     * No default list is set, so this stays null when the JSON omits the key.
     */
    @JsonProperty("includeTargets")
    List<ReportTargetInstance> includeTargets;

    @JsonProperty("excludeTargets")
    List<ReportTargetInstance> excludeTargets;
}
