/*
 * Mutable cluster record. Its Lombok annotations generate accessors, equality, a no-arg and an
 * all-args constructor, and a @SuperBuilder, so subclass builders such as ClusterInfo's can set
 * these fields too. It holds identity, type, status, version, architecture, creator, description,
 * creation time and key/value tags.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class Cluster {

    private Long id;
    private String name;
    private Long obClusterId;
    private ObClusterType type;
    private ObClusterStatus status;
    private String obVersion;
    private String architecture;
    private String creator;
    private String description;
    private OffsetDateTime createTime;
    private List<ResourceTag> tags;
}
