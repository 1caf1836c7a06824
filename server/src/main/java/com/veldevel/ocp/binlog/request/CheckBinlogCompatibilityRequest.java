/*
 * Carries a single target OB version string for a Binlog compatibility check; Lombok supplies
 * accessors, constructors and a builder.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Schema(description = "检查Binlog与OB版本兼容性参数")
public class CheckBinlogCompatibilityRequest {

    @Schema(description = "目标OB版本")
    private String targetObVersion;
}
