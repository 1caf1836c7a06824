/*
 * Carries the parameters for enabling a tenant's Binlog service as a Lombok @Data bean, so
 * getters, setters, equals, hashCode and toString are generated, and the Swagger @Schema text
 * documents each field.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
@Schema(description = "开通租户 Binlog 服务请求")
public class ActivateTenantBinlogServiceRequest {

    @Schema(description = "Binlog 集群 ID")
    private Long binlogClusterId;

    @Schema(description = "关联的 OBProxy 集群 ID 列表")
    private List<Long> obproxyClusterIdList;

    @Schema(description = "Binlog 日志保留时长（小时）")
    private Integer binlogFileReserveHours;

    @Schema(description = "Binlog 日志磁盘空间上限，单位 GB")
    private Integer binlogFileDiskSizeLimit;

    @Schema(description = "Binlog 实例数量")
    private Integer instanceCount;

    /**
     * The offset is part of the value, so the example instant is 11:13:16 in UTC.
     */
    @Schema(description = "Binlog 起始位点", example = "2025-08-17T19:13:16+08:00")
    private OffsetDateTime binlogStartScnDateTime;
}
