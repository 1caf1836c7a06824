/*
 * Holds one workload report as a plain model: report description, cluster, server, tenant and
 * replica information, per-tenant statistics lists, top SQL, RPC, parameter, memory and
 * partition-hit data. Lombok generates the accessors, equality, toString, both constructors and a
 * builder, so callers can fill it field by field or through WorkloadReport.builder().
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class WorkloadReport {
    /**
     * required = true only marks the field as required in the generated OpenAPI schema; nothing in
     * this class rejects a null value.
     */
    @Schema(required = true, description = "报告的基本信息")
    public WorkloadReportDescription description;

    @Schema(required = true, description = "集群基本信息，包括两个元素，开始时集群信息和结束时集群信息")
    public List<PerfClusterInfo> clusterInfoList;

    @Schema(required = true, description = "server的基本信息, 同一个server包含两条记录，通过snapshotId进行区分")
    private List<ServerInfo> serverInfoList;

    @Schema(required = true, description = "租户基本信息，同一个租户包含两条记录，通过snapshotId进行区分")
    private List<PerfTenantInfo> tenantInfoList;

    @Schema(required = true, description = "副本基本信息，记录每台OBS每个租户上的副本情况，通过"
            + "snapshotId进行区分不同的快照")
    private List<ReplicaInfo> replicaInfoList;

    @Schema(required = true, description = "工作负载表，每个租户包含若干条记录，每条记录是一个负载项的信息")
    private List<SystemStatusStat> systemStatList;

    @Schema(required = true, description = "等待时间信息统计,每个租户包含若干条记录")
    private List<SystemEventStat> systemEventStatList;

    @Schema(required = true, description = "top sql 信息")
    private List<TenantTopSql> topSqlList;

    @Schema(required = true, description = "行锁统计信息, 每个租户包含若干条记录")
    private List<RowLockStat> rowLockStatList;

    @Schema(required = true, description = "latch统计, 每个租户包含若干条记录")
    private List<LatchStat> latchStatList;

    @Schema(required = true, description = "缓存统计，每个租户包含若干条记录")
    private List<CacheStat> cacheStatList;

    /**
     * Unlike the fields above, this field and the ones below it are not marked required, and the
     * builder leaves any field it is not given as null.
     */
    @Schema(description = "RPC包统计")
    private RpcStats rpcStats;

    @Schema(description = "参数变更情况")
    private List<PerfParameterInfo> parameterInfoList;

    @Schema(description = "内存统计信息")
    private List<MemoryStat> memoryStatList;

    @Schema(description = "路由分区命中率")
    private List<PartitionHitStat> partitionHitStatList;
}
