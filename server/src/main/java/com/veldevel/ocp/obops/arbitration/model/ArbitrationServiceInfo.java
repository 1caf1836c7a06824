/*
 * Lombok view of one listed arbitration service: its address, version, status, group, description,
 * creation time, tags and related clusters.
 */
package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.obops.cluster.model.ResourceTag;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationServiceInfo {

    private Long id;
    /**
     * The address is split into IP and port, and the list filter joins them as ip:port.
     */
    private String svrIp;
    private Integer svrPort;
    private String version;
    private ArbitrationServiceStatus status;
    private String groupName;
    private String description;
    private OffsetDateTime createTime;
    private List<ResourceTag> tags;
    private List<RelatedCluster> clusters;
}
