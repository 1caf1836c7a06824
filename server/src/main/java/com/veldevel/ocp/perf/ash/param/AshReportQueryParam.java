/*
 * Carries cluster, tenant and minimum start-interval filters plus sort order, offset and page size
 * for report queries, built through Lombok.
 */
package com.veldevel.ocp.perf.ash.param;

import lombok.Builder;

import org.springframework.data.domain.Sort;

@Builder
public class AshReportQueryParam {
    private Long clusterId;

    private Long tenantId;

    private Long minStartIntervalTime;

    private Sort.Order order;

    private Long offset;

    private Integer pageSize;
}
