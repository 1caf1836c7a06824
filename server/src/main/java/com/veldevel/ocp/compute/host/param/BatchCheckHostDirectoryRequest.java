/*
 * Describes a batch directory-permission check: one username, a list of host ids, the directories
 * to test and the permissions wanted on them. Every field except the flag must be non-empty, and
 * an empty host list reports its own message key.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.model.host.HostDirectory;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchCheckHostDirectoryRequest {

    @NotEmpty
    @Schema(description = "检查该用户是否有相应目录权限")
    private String username;

    @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
    @Schema(description = "主机ID列表")
    private List<Long> hostIdList;

    @NotEmpty
    @Schema(description = "测试目录列表")
    private List<HostDirectory> testDirectoryList;

    @NotEmpty
    @Schema(description = "访问权限集合")
    private List<HostDirectoryPermission> permissionList;

    /**
     * Primitive, so never null; it stays false unless set, and true narrows the check to ancestor
     * directories that already exist.
     */
    @Schema(description = "只检查已存在的祖先目录")
    private boolean onlyExistedAncestor = false;

}
