/*
 * Holds one zone read from a JSON response: Jackson maps the capitalized keys onto these fields,
 * and Lombok's @Data generates accessors, equals, hashCode and toString.
 */
package com.veldevel.ocp.perf.platform.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class OasObZone {

    @JsonProperty("ZoneName")
    private String zoneName;
    @JsonProperty("ZoneStatus")
    private String zoneStatus;
    @JsonProperty("MergeStatus")
    private String mergeStatus;

    @JsonProperty("ObClusterId")
    private Long obClusterId;

    /**
     * Each element of the ObServerList array is bound as an OasObServer.
     */
    @JsonProperty("ObServerList")
    private List<OasObServer> obServerList;

}
