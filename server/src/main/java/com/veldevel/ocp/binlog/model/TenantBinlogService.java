/*
 * Lombok-generated mutable bean describing one tenant's binlog service: the cluster and tenant it
 * serves, the binlog cluster and primary instance carrying it, linked OBProxy clusters, status,
 * retention limits and resource usage. Swagger annotations document each field for the API schema,
 * and instances come from the builder, either constructor or setters.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "租户 Binlog 服务")
public class TenantBinlogService {

    @Schema(description = "集群 ID")
    private Long clusterId;

    @Schema(description = "租户 ID")
    private Long tenantId;

    @Schema(description = "租户名")
    private String tenantName;

    @Schema(description = "Binlog 集群 ID")
    private Long binlogClusterId;

    @Schema(description = "Binlog 集群名")
    private String binlogClusterName;

    @Schema(description = "Binlog 主实例名")
    private String binlogInstanceName;

    @Schema(description = "关联的 OBProxy 集群列表")
    private List<TenantBinlogServiceObproxyCluster> obproxyClusters;

    @Schema(description = "状态")
    private TenantBinlogServiceStatus status;

    @Schema(description = "Binlog 日志保留时长（小时）")
    private Long binlogFileReserveHours;

    @Schema(description = "Binlog 日志磁盘空间上限，单位 GB")
    private Long binlogFileDiskSizeLimit;

    @Schema(description = "资源使用情况")
    private BinlogInstanceResourceStats resourceStats;

    /**
     * Lacks a no-args constructor, so each entry is created with both the ID and the name, passed
     * in field order.
     */
    @Data
    @AllArgsConstructor
    public static class TenantBinlogServiceObproxyCluster {

        private Long obproxyClusterId;

        private String obproxyClusterName;

    }

}
