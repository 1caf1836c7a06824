/*
 * Holds the bucket and file name for creating a package. @NotNull rejects a missing field, but an
 * empty string still passes.
 */
package com.veldevel.ocp.storage.softwarepackage.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class CreatePackageRequest {

    @Schema(description = "储存空间名称，必须是外部存储")
    @NotNull(message = "{error.common.field.value.not.null}")
    private String bucketName;

    @Schema(description = "文件名")
    @NotNull(message = "{error.common.field.value.not.null}")
    private String fileName;

}
