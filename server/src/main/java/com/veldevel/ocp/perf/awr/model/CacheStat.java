/*
 * Holds one cache's statistics for a tenant as Lombok-built data described for the API schema.
 * getCount counts requests, hitCount and missCount their hits and misses, avgHitRate is stored as
 * given rather than computed here, and the two byte sizes mark the start and end.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheStat {
    @Schema(description = "OB集群端保存的租户ID")
    private Long obTenantId;
    @Schema(description = "cache名字")
    private String cacheName;
    @Schema(description = "平均命中率")
    private Double avgHitRate;
    @Schema(description = "缓存请求次数")
    private Long getCount;
    @Schema(description = "缓存请求命中次数")
    private Long hitCount;
    @Schema(description = "缓存请求未命中次数")
    private Long missCount;
    @Schema(description = "开始时刻缓存大小,单位为字节")
    private Long beginSizeByte;
    @Schema(description = "结束时刻缓存大小,单位为字节")
    private Long endSizeByte;
}
