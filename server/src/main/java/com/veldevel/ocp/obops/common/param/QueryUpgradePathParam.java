/*
 * Holds the target version and operating system used to query an OB cluster upgrade path, with
 * Lombok generating accessors, a builder and both constructors.
 */
package com.veldevel.ocp.obops.common.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "OB集群升级请求参数")
@Builder
public class QueryUpgradePathParam {

    @Schema(description = "目标版本,如2.2.77-202204041221")
    private String destVersion;

    @Schema(description = "操作系统, 如 el6、el7")
    private String operatingSystem;

    @Deprecated
    @Schema(description = "升级目标rpm包, 如2.2.77-202204041221.el7.x86_64.rpm")
    private String rpmName;

}
