/*
 * Directory permission check outcome for one host. It identifies the host by ID, IP and user, and
 * lists the outcome for each checked directory.
 */
package com.veldevel.ocp.compute.host.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostDirectoryResult {

    @Schema(description = "主机ID")
    private Long hostId;

    @Schema(description = "主机IP")
    private String hostIp;

    @Schema(description = "主机用户")
    private String user;

    /**
     * One entry per checked directory, each holding its own per-permission results.
     */
    @Schema(description = "目录权限测试结果")
    private List<CheckHostDirectoryPermissionsResult> permissionsResults;
}
