package com.veldevel.ocp.core.configurl.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tells every node to reload the config server cache entries of these OB cluster names.
 */
@Data
@NoArgsConstructor
public class RefreshClusterCacheEvent implements Serializable {

    private List<String> clusterNames = new ArrayList<>();

    public RefreshClusterCacheEvent(String clusterName) {
        this.clusterNames = new ArrayList<>(Collections.singletonList(clusterName));
    }

    public RefreshClusterCacheEvent(List<String> clusterNames) {
        this.clusterNames = new ArrayList<>(clusterNames);
    }
}
