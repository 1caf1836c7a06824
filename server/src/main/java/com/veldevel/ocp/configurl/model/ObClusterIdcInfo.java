/*
 * Describes one cluster region for JSON exchange: its name, its id, its IDC list and its read-only
 * RS list, each under a capitalized key.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.core.configurl.dao.ObClusterIdcRegion;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ObClusterIdcInfo {

    @JsonProperty(value = "ObRegion")
    private String obRegion;
    @JsonProperty(value = "ObRegionId")
    private Long obRegionId;
    @JsonProperty(value = "IDCList")
    private List<ObClusterIdcRegion> idcList;
    @JsonProperty(value = "ReadonlyRsList")
    private String readonlyRsList;

    /**
     * The cluster name is stored as the region name, and the IDC list and read-only RS list stay
     * null until set.
     */
    public ObClusterIdcInfo(String clusterName, Long obRegionId) {
        this.obRegion = clusterName;
        this.obRegionId = obRegionId;
    }

}
