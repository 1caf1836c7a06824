/*
 * Permission check outcome for one host directory. It pairs the directory with one result per
 * tested permission and sits inside a host-level result.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.core.model.host.HostDirectory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostDirectoryPermissionsResult {
    @Schema(description = "测试目录")
    private HostDirectory directory;

    @Schema(description = "测试权限结果")
    List<CheckHostDirectorySinglePermissionResult> permissionResultList;
}
