/*
 * Describes one host's installation of a package: host id, inner IP address and installation
 * status, with schema descriptions for API documentation.
 */
package com.veldevel.ocp.storage.softwarepackage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.constant.compute.SoftwareInstallationStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class InstallationData {

    @Schema(description = "安装软件包的主机 id")
    private long hostId;

    @Schema(description = "安装软件包的主机 ip 地址")
    private String innerIpAddress;

    /**
     * JsonIgnore keeps the status out of Jackson JSON despite its schema description, so it is
     * neither written to nor read from JSON.
     */
    @Schema(description = "软件包安装状态")
    @JsonIgnore
    private SoftwareInstallationStatus installationStatus;
}
