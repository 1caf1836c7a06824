package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetObProxyConfigParam {

    // ObRegionGroup: the cluster group whose clusters are listed; empty means all clusters
    private String obRegionGroup;

    // ObproxyClusterName: only clusters linked to this obproxy cluster are listed
    private String obproxyClusterName;

    // User_ID
    private String userId;

    // UID
    private String uid;

    // VersionOnly
    private boolean versionOnly;
}
