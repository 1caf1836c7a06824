/*
 * Holds a cluster id, minimum start interval time, sort order, offset and page size; Lombok
 * generates the builder, accessors, equals and toString.
 */
package com.veldevel.ocp.perf.awr.param;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.domain.Sort;

@Builder
@Data
public class WorkloadReportQueryParam {
    private Long clusterId;
    private Long minStartIntervalTime;
    private Sort.Order order;
    private Long offset;
    private Integer pageSize;
}
