/*
 * Holds the metadata of one stored software package as a Lombok data class with getters, setters,
 * a builder and all-field and no-argument constructors, serialized by Jackson and described for
 * OpenAPI. Version and build number also combine into one full version string.
 */
package com.veldevel.ocp.storage.softwarepackage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.constant.file.FileType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwarePackageMeta {

    @Schema(description = "软件包ID")
    private Long id;

    @JsonIgnore
    @Deprecated
    private Long objectId;

    @Schema(description = "软件包名称")
    private String name;

    @Schema(description = "软件包的文件全名")
    private String fileName;

    @Schema(description = "软件包扩展名，如 rpm")
    private String extension;

    @Schema(description = "软件包大小（字节）")
    private Long size;

    @Schema(description = "软件包SHA-1（兼容保留）")
    private String sha1;

    @Schema(description = "软件包SHA-256")
    private String sha256;

    @Schema(description = "软件包下载地址 URL")
    private String downloadUrl;

    @Schema(description = "软件包包类型，如 OB_SERVER_INSTALL_PACKAGE")
    private FileType type;

    @Schema(description = "软件包版本")
    private String version;

    @Schema(description = "软件包编译号")
    private String buildNumber;

    @Schema(description = "软件包支持的操作系统")
    private String operatingSystem;

    @Schema(description = "软件包支持的系统架构")
    private String architecture;

    @Schema(description = "创建时间")
    private OffsetDateTime createTime;

    @Schema(description = "标记软件包是否可以删除")
    private Boolean deletable;

    @Schema(description = "软件包安装信息")
    private List<InstallationData> installationDataList;

    @Schema(description = "软件包是否有数字签名")
    private Boolean hasSignature = false;

    @Schema(description = "软件包的数字签名是否通过校验")
    private Boolean signatureValid;

    /**
     * Joins version and build number with a hyphen; for example, 4.2.1 and 100 give 4.2.1-100, and
     * a null part appears as the text null. As a public getter, Jackson by default also writes it
     * as a fullVersion property.
     */
    public String getFullVersion() {
        return this.version + "-" + this.buildNumber;
    }

}
