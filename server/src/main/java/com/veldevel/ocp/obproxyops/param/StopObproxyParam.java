/*
 * Deprecated request body listing OBProxy IDs to stop, with an optional client token; it
 * identifies targets by obproxyIds rather than by server IDs.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Deprecated
@Data
@Schema(description = "停止obproxy传参")
@IdempotentRequest
public class StopObproxyParam {
    /**
     * A null or empty list fails validation.
     */
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyIds;

    @Size(min = 8, max = 64)
    private String clientToken;
}
