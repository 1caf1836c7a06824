/*
 * Names the package and destination version for a Binlog cluster upgrade, plus an optional
 * operating system, with bean validation on the first two.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Schema(description = "升级 Binlog 集群请求参数")
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class UpgradeBinlogClusterRequest {

    @Schema(description = "软件包名，例如：obbinlog")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String packageName;

    @Schema(description = "目标版本,如2.2.77-202204041221")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String destVersion;

    /**
     * No constraint here, so this may be null or empty.
     */
    @Schema(description = "操作系统, 如 el6、el7")
    private String operatingSystem;
}
