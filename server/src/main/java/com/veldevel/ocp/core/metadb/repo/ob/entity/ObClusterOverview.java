/*
 * Plain Lombok data holder, not a JPA entity, for cluster lists. Where ObClusterEntity has a VPC
 * relation and a tenant collection, it has the flat vpcId and tenantCount instead. Those fields,
 * and all the others, must be filled by whatever code builds it.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Summary of an OB cluster for lists and overviews.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterOverview {
    private Long id;
    private String name;
    private Long obClusterId;
    private ObClusterType type;
    private ObClusterStatus status;
    private ObSyncStatus syncStatus;
    private String obVersion;
    private String rootserverJson;
    /**
     * Just the id of the VPC, not the VPC entity.
     */
    private Long vpcId;
    /**
     * A Long count rather than the tenant list. It is null unless the builder sets it.
     */
    private Long tenantCount;
    private Long logServiceClusterId;
    private String creator;
    private OffsetDateTime createTime;
}
