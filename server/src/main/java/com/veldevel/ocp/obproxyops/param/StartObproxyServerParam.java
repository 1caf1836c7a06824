/*
 * Request body listing OBProxy server IDs to start, with an optional client token; Lombok
 * generates its accessors and Bean Validation checks both fields.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "启动 OBProxy Server 参数")
@IdempotentRequest
public class StartObproxyServerParam {
    @Schema(description = "OBProxy Server ID 列表")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyServerIds;

    @Size(min = 8, max = 64)
    private String clientToken;
}
