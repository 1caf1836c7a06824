/*
 * Request body for creating a log service cluster: the name and object storage credential are
 * required, while install attributes, version, startup parameters and an optional zone list
 * describe the deployment.
 */
package com.veldevel.ocp.logservice.param;

import com.veldevel.ocp.logservice.model.LogServiceInstallAttributes;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "创建日志服务集群参数")
public class CreateLogServiceClusterParam {

    @NotEmpty
    @Schema(description = "集群名称")
    private String name;

    @NotNull
    @Schema(description = "对象存储凭据 ID")
    private Long credentialId;

    @Schema(description = "安装属性")
    private LogServiceInstallAttributes installAttributes;

    @Schema(description = "版本号")
    private String version;

    @Schema(description = "启动参数")
    private LogServiceStartupParameters startupParameters;

    /**
     * The list itself is not constrained, so it may be null or empty; each entry is checked by the
     * rules in ZoneSpec, which mirror AddLogServiceZoneParam.
     */
    @Valid
    @Schema(description = "Zone 配置列表")
    private List<ZoneSpec> zones;

    /**
     * A ZoneSpec with a blank name, a blank region or an empty server list makes validation of the
     * whole request fail, while architecture and package operating system may be left null.
     */
    @Data
    @Schema(description = "Zone 规格")
    public static class ZoneSpec {
        @NotEmpty(message = "{error.ob.cluster.zone.name.empty}")
        private String name;
        @NotEmpty
        private String regionName;
        @NotEmpty(message = "{error.ob.cluster.hosts.empty}")
        private List<Long> servers;
        private String architecture;
        private String packageOperatingSystem;
    }
}
