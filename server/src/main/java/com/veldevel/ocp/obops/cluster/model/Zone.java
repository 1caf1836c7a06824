/*
 * One zone of a cluster: id, name, IDC and region names, status and server count. ClusterInfo
 * keeps a list of these.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Zone {

    private Long id;
    private String name;
    private String idcName;
    private String regionName;
    private ObZoneStatus status;
    private Integer serverCount;
}
