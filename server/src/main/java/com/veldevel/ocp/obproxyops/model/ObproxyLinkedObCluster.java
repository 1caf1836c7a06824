/*
 * Holds one OB cluster linked to an obproxy, with its IDs, name, root server list, two membership
 * flags and an optional OCP cluster view. The JsonAlias annotations let JSON input also fill these
 * fields from the keys ObRegion, ObCluster, ObRegionId, ObClusterId and RsList.
 */
package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.veldevel.ocp.core.common.OcpClusterView;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObproxyLinkedObCluster {
    
    @Schema(description = "集群ID")
    private Long clusterId;
    /**
     * When JSON is read, ObRegion or ObCluster can fill this field, but JSON output still uses the
     * key clusterName.
     */
    @Schema(description = "集群名称")
    @JsonAlias({"ObRegion","ObCluster"})
    private String clusterName;
    @Schema(description = "ob集群ID")
    @JsonAlias({"ObRegionId", "ObClusterId"})
    private Long obClusterId;
    @Schema(description = "rootserver 列表")
    @JsonAlias("RsList") 
    private List<ObproxyLinkedObServer> rootServers;
    /**
     * Lombok generates isInOcp for this primitive boolean, so it reads false when input omits it.
     */
    @Schema(description = "是否是ocp未知OB集群")
    private boolean inOcp;
    @Schema(description = "是否是obproxy集群的未知OB集群")
    private boolean inObproxyCluster;
    @Schema(description = "OCP集群信息(仅多集群模式有效)")
    private OcpClusterView ocpClusterView;
}
