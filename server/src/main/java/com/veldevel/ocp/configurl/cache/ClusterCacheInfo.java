/*
 * One cached OB cluster entry: its name and id, root server JSON, group name, linked proxy cluster
 * names and tenants. The factory copies a database row into it. Equality and hashing use only the
 * name and the id, so a list can find an existing entry by those two fields whatever its other
 * values are.
 */
package com.veldevel.ocp.configurl.cache;

import com.veldevel.ocp.core.configurl.model.ObClusterInfo;
import com.veldevel.ocp.core.configurl.model.ObTenantInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ClusterCacheInfo {

    @EqualsAndHashCode.Include
    private String clusterName;

    @EqualsAndHashCode.Include(rank = 1)
    private Long obClusterId;

    private String rootServerJson;

    private String groupName;

    private Set<String> obproxyClusters;

    private List<ObTenantInfo> tenantInfos = new ArrayList<>();

    public static ClusterCacheInfo fromObClusterInfo(ObClusterInfo obClusterInfo) {
        ClusterCacheInfo cacheInfo = new ClusterCacheInfo();
        cacheInfo.setClusterName(obClusterInfo.getName());
        cacheInfo.setObClusterId(obClusterInfo.getObClusterId());
        cacheInfo.setRootServerJson(obClusterInfo.getRootserverJson());
        // A null group name falls back to the cluster name, so the group lookups can compare group
        // names without a null check.
        cacheInfo.setGroupName(obClusterInfo.getGroupName() == null ? obClusterInfo.getName()
                : obClusterInfo.getGroupName());
        return cacheInfo;
    }

}
