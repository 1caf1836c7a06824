/*
 * Asks whether one username exists on a list of hosts; both fields must be non-empty.
 */
package com.veldevel.ocp.compute.host.param;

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
public class BatchCheckHostUserExistsRequest {

    @NotEmpty
    @Schema(description = "检查该用户是否存在")
    private String username;

    /**
     * Uses the same message key as the directory check, so an empty host list gives the same error
     * text.
     */
    @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
    @Schema(description = "主机ID列表")
    private List<Long> hostIdList;

}
