/*
 * Identifies the OB cluster link, by cluster name, to remove from a set of obproxy clusters; the
 * builder and no-argument constructor allow both code construction and deserialization.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DeleteObLinkParam {

    @Schema(description = "ObProxy集群ID列表")
    private List<Long> obproxyClusterIds;

    /**
     * Per its description, this key list applies only in multi-cluster mode, alongside the plain
     * ID list.
     */
    @Schema(description = "多集群模式下有效，ObProxy集群列表")
    private List<McObproxyClusterKey> obproxyClusterKeyList;

    @Schema(description = "OB集群名")
    private String obClusterName;

}
