/*
 * Request body for deleting OBProxy servers by ID. It carries a flag for forcing removal of the
 * whole cluster, the servers whose host operations are skipped, and a token for idempotent
 * retries.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(description = "删除 OBProxy Server 参数")
@IdempotentRequest
public class DeleteObproxyServerParam {
    @Schema(description = "OBProxy Server ID 列表")
    private List<Long> obproxyServerIds;
    @Schema(description = "是否强制删除整个集群")
    private boolean force = false;
    @Schema(description = "跳过主机运维的 OBProxy（主机异常场景下使用）")
    private List<Long> skipHostOperationServerIds = new ArrayList<>();

    /**
     * The token must be 8 to 64 characters long, but a null token passes this check.
     */
    @Size(min = 8, max = 64)
    private String clientToken;
}
