package com.veldevel.ocp.core.configurl.dao;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One (region, IDC) pair of an OB cluster, taken from its zones.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterIdcRegion {
    private String region;
    private String idc;
}
