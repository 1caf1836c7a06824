/*
 * Request body for upgrading a set of OBProxy servers to one RPM package, optionally for a given
 * operating system, with a client token; Bean Validation checks the ID list, package name and
 * token length.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.common.idempotent.IdempotentRequest;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "升级 OBProxy Server 参数")
@IdempotentRequest
public class UpgradeObproxyServerParam {

    @Schema(description = "OBProxy Server ID 列表")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyServerIds;

    /**
     * Only null is rejected here, so an empty or blank name still passes validation.
     */
    @NotNull(message = "{error.obproxy.cluster.rpm.name.empty}")
    @Schema(description = "不带架构后缀的rpm包名，形如：obproxy-1.8.4-1915266")
    private String shortRpmName;

    @Schema(description = "集群软件包操作系统，未填写则默认使用集群配置")
    private String packageOperatingSystem;

    @Size(min = 8, max = 64)
    private String clientToken;
}
