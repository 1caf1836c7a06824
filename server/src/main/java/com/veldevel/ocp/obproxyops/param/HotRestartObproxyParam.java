/*
 * Deprecated request body that lists the OBProxy IDs to hot-restart.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * Hot restart OBProxy arguments
 */
@Data
@Deprecated
@Schema(description = "热重启obproxy传参")
public class HotRestartObproxyParam {
    /**
     * Validation rejects a null or empty ID list and uses the shared not-empty message.
     */
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyIds;
}
