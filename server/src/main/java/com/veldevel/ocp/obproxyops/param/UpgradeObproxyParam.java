/*
 * Deprecated request body for an OBProxy upgrade that names the target RPM package without its
 * architecture suffix and, optionally, an operating system.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Deprecated
@Data
@Schema(description = "升级obproxy传参")
public class UpgradeObproxyParam {
    @NotNull(message = "{error.obproxy.cluster.rpm.name.empty}")
    @Schema(description = "不带架构后缀的rpm包名，形如：obproxy-1.8.4-1915266")
    String shortRpmName;

    @Schema(description = " 集群软件包操作系统，未填写则默认使用集群配置")
    private String packageOperatingSystem;
}
