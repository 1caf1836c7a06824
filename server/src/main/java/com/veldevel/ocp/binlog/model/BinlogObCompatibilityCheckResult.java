/*
 * Result of checking whether a Binlog cluster's version works with an OB cluster's version,
 * carrying both versions, the verdict and the OB versions that Binlog supports.
 */
package com.veldevel.ocp.binlog.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "Binlog OB 兼容性检查结果")
public class BinlogObCompatibilityCheckResult {

    private Long binlogClusterId;

    private String binlogVersion;

    private Long obClusterId;

    private String obVersion;

    /**
     * compatible = true 兼容
     * compatible = false 不兼容
     */
    @Builder.Default
    private Boolean compatible = false;

    /**
     * binlog 版本兼容的 ob 版本
     */
    private List<String> binlogSupportObVersionList;

}
