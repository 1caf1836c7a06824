/*
 * Lombok value type for a collection report: the record id, target type and name, trigger type,
 * the collect start and end points, task start and end times, and the report categories.
 */
package com.veldevel.ocp.collector.base;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class CollectorReportDetail {

    private Long collectRecordId;
    private String targetType;
    private String targetName;
    private String triggerType;
    private OffsetDateTime collectStartPoint;
    private OffsetDateTime collectEndPoint;
    private OffsetDateTime taskStartAt;
    private OffsetDateTime taskEndAt;
    private List<CollectorCategory> categories;

}
