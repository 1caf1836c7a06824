package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OB cluster an obproxy cluster serves. clusterId is the metadb id of the OB cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLink {
    private Long id;
    private Long obproxyClusterId;
    private Long clusterId;
    private String clusterName;
    private Long obClusterId;
}
