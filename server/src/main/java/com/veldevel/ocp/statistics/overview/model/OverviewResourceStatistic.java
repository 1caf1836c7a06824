/*
 * Response body for the overview resource statistic, carrying the cluster resource figures; Lombok
 * generates its accessors, equals and hashCode.
 */
package com.veldevel.ocp.statistics.overview.model;

import com.veldevel.ocp.obops.resource.model.OverviewClusterStatistic;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "概览资源统计")
public class OverviewResourceStatistic {

    @Schema(description = "概览集群统计")
    private OverviewClusterStatistic overviewClusterStatistic;
}
