/*
 * Request body with a host's editable settings; validation rejects it when the SSH port or any of
 * the three IDs is null, while alias, description and I/O benchmark results are optional.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.executor.model.ob.IoBenchStair;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class UpdateHostRequest {

    /**
     * Only null is checked, so any integer, including zero or negative, passes validation.
     */
    @Schema(description = "ssh 访问端口.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Integer sshPort;

    @Schema(description = "机房 id.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Long idcId;

    @Schema(description = "主机机型信息.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Long typeId;

    @Schema(description = "主机凭据 id.")
    @NotNull(message = "{error.common.field.value.not.null}")
    private Long credentialId;

    @Schema(description = "主机别名.")
    private String alias;

    @Schema(description = "主机描述信息.")
    private String description;

    /**
     * Has no constraint, so null or an empty list is accepted.
     */
    private List<IoBenchStair> ioPerformance;

}
