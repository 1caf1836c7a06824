/*
 * Reports whether a given user exists on one host, identified by id and IP.
 */
package com.veldevel.ocp.compute.host.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostUserExistsResult {

    @Schema(description = "主机ID")
    private Long hostId;

    @Schema(description = "主机IP")
    private String hostIp;

    @Schema(description = "主机用户")
    private String user;

    /**
     * Boxed Boolean, so it stays null unless the builder sets it.
     */
    @Schema(description = "用户是否存在测试结果")
    private Boolean exists;
}
