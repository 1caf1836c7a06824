/*
 * Filters for listing clusters: a list of cluster ids and a name.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListClusterParam {

    private List<Long> clusterIdList;
    private String name;
}
