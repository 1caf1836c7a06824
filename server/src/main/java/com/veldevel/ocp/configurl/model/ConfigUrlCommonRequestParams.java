package com.veldevel.ocp.configurl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Common query parameters of the config URL API: the cluster name (ObCluster or ObRegion), the
 * cluster id (ObClusterId or ObRegionId) and the API version. A missing version means version 1.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigUrlCommonRequestParams {

    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    private String clusterName;

    private Long clusterId;

    private Integer version;

    public boolean isVersion2() {
        return version != null && version == VERSION_2;
    }

    public boolean isVersion1() {
        return !isVersion2();
    }

    /**
     * Only version 2 addresses one cluster of a name by its id.
     */
    public boolean queryWithClusterId() {
        return isVersion2() && clusterId != null;
    }

    /**
     * Version 1 always answers for one cluster (the latest primary); version 2 does when an id is
     * given, and otherwise for every cluster of the name.
     */
    public boolean isSingleClusterQuery() {
        return isVersion1() || clusterId != null;
    }
}
