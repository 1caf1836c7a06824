/*
 * Holds the outcome of checking one directory permission on a host: the permission tested, its
 * check result, and error text explaining a failure.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class CheckHostDirectorySinglePermissionResult {

    @Schema(description = "测试目录权限")
    private HostDirectoryPermission hostDirectoryPermission;

    @Schema(description = "测试结果")
    private HostDirectoryPermissionCheckResult checkResult;

    @Schema(description = "错误信息，比如密码错误，权限不足，目录不存在等具体的异常信息")
    private String errorMessage;
}
