/*
 * Request body pairing an ObLinkParam with the ObProxy clusters it targets, either by id or by
 * cluster key; Lombok supplies accessors, a builder and both constructors.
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
@NoArgsConstructor
@AllArgsConstructor
public class AddObLinkParam {

    @Schema(description = "批量关联的obproxy集群id")
    private List<Long> obproxyClusterIds;

    /**
     * The schema says this list applies only in multi-cluster mode.
     */
    @Schema(description = "多集群模式下有效，ObProxy集群列表")
    private List<McObproxyClusterKey> obproxyClusterKeyList;

    private ObLinkParam obLink;
}
