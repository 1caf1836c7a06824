/*
 * Carries only the Binlog start-position timestamp to be checked, and Lombok @Data generates its
 * accessors and equality.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Schema(description = "检查Binlog起始位点请求参数")
public class ActiveBinlogPreCheckRequest {

    @Schema(description = "Binlog 起始位点", example = "2025-08-17T19:13:16+08:00")
    private OffsetDateTime binlogStartScnDateTime;
}
