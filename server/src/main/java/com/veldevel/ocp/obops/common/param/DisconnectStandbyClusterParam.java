/*
 * Carries the new cluster name used when a standby cluster is detached, plus a client token, in a
 * class marked IdempotentRequest.
 */
package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
@Schema(description = "备库解耦参数")
@IdempotentRequest
public class DisconnectStandbyClusterParam {

    /**
     * The pattern needs a leading letter followed by 1 to 47 letters, digits or underscores, so
     * valid names are 2 to 48 characters.
     */
    @Schema(description = "解耦后的集群名")
    @NotEmpty(message = "{error.ob.cluster.name.empty}")
    @Pattern(regexp = "^[a-zA-Z][a-zA-Z_0-9]{1,47}$", message = "{error.ob.cluster.name.invalid}")
    private String newClusterName;

    @Size(min = 8, max = 64)
    private String clientToken;
}
