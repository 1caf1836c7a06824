/*
 * Install request for OBProxy on a set of hosts, with its ports and a full rpm file name. The
 * package name, version and operating system are derived from that file name through RpmParser
 * when asked for.
 */
package com.veldevel.ocp.obproxyops.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "obproxy安装参数")
public class InstallObproxyParam {

    @Schema(description = "主机ID列表")
    List<Long> hostIds;
    @Schema(description = "sql端口")
    Integer sqlPort;
    @Schema(description = "exporter端口")
    Integer exporterPort;
    @Schema(description = "rpc端口，仅在4.3.0版本之后生效")
    Integer rpcPort;
    @Schema(description = "当前实际传入的是完整的rpm文件名，形如：obproxy-4.1.2.0-20231120171116.el7.x86_64.rpm")
    String version;

    /**
     * Kept out of JSON so the derived values are not serialized next to version. Each derived
     * getter returns null for a null or empty version instead of parsing it.
     */
    @JsonIgnore
    public String getPackageName() {
        if (StringUtils.isEmpty(version)) {
            return null;
        }

        return RpmParser.getPackageName(version);
    }

    @JsonIgnore
    public String getPackageVersion() {
        if (StringUtils.isEmpty(version)) {
            return null;
        }

        // Parses the rpm file name into an OBProxy version object and returns its full version
        // string.
        return RpmParser.getObproxyVersion(version).getFullVersion();
    }

    @JsonIgnore
    public String getPackageOperationSyetem() {
        if (StringUtils.isEmpty(version)) {
            return null;
        }

        return RpmParser.getOperatingSystem(version);
    }
}
