/*
 * Deprecated start request taking OBProxy IDs and an optional client token, marked idempotent.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
@Deprecated
@Schema(description = "启动obproxy传参")
@IdempotentRequest
public class StartObproxyParam {

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyIds;

    /**
     * Size skips null, so the token may be absent; otherwise it must be 8 to 64 characters.
     */
    @Size(min = 8, max = 64)
    private String clientToken;

}
