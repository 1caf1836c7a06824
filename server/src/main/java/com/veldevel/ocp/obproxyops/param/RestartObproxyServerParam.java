/*
 * Restart request for a list of OBProxy servers, marked idempotent and carrying an optional client
 * token.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "重启 OBProxy Server 参数")
@IdempotentRequest
public class RestartObproxyServerParam {

    @Schema(description = "OBProxy Server ID 列表")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyServerIds;

    /**
     * A primitive defaulting to true, so leaving it unset requests a hot restart.
     */
    @Schema(description = "是否热重启，默认为 true，即热重启，对于低版本不支持热重启的 OBProxy，需要设置为 false")
    private boolean hotRestart = true;

    /**
     * Size lets null pass; a supplied token needs 8 to 64 characters.
     */
    @Size(min = 8, max = 64)
    private String clientToken;

}
