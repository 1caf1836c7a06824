/*
 * Options for deleting an obproxy cluster, with a length-checked clientToken for idempotent
 * requests.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@IdempotentRequest
public class DeleteObproxyClusterParam {

    /**
     * Defaults to false, so forced deletion happens only when requested.
     */
    @Schema(description = "是否强制删除")
    private Boolean force = false;

    @Size(min = 8, max = 64)
    private String clientToken;

    /**
     * Empty by default, meaning no servers skip host operations.
     */
    @Schema(description = "跳过主机运维的 OBProxy（主机异常场景下使用）")
    private List<Long> skipHostOperationServerIds = new ArrayList<>();

}
