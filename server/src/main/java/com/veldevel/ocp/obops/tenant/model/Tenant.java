/*
 * Tenant as shown to callers. It combines the tenant's own identity, mode, status and role with
 * facts about its cluster (ids, name, type, status, version) and its placement (primary zone, zone
 * list, locality). @SuperBuilder lets subclasses such as TenantInfo extend the builder with fields
 * of their own.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obops.cluster.model.ResourceTag;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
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
public class Tenant {

    private Long id;
    /**
     * Kept apart from id; the session service copies both into TenantSessionCount as separate
     * fields.
     */
    private Long obTenantId;
    private String name;
    private TenantMode mode;
    private TenantStatus status;
    private TenantRole role;
    private Long clusterId;
    private String clusterName;
    private Long obClusterId;
    private ObClusterType clusterType;
    private ObClusterStatus clusterStatus;
    private String obVersion;
    private String primaryZone;
    private List<String> zoneList;
    private String locality;
    private Boolean readonly;
    private Boolean locked;
    private String description;
    private OffsetDateTime createTime;
    private List<ResourceTag> tags;
}
