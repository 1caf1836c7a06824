/*
 * Lombok data holder for one collection run: scenario id and name, target type and name, trigger
 * type, status, and two pairs of start and end times.
 */
package com.veldevel.ocp.collector.base;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectorCollectRecord {

    private Long id;

    private Long scenarioId;

    private String scenarioName;

    private String targetType;

    private String targetName;

    private String triggerType;

    private CollectorStatus status;

    private OffsetDateTime collectStartPoint;

    private OffsetDateTime collectEndPoint;

    private OffsetDateTime taskStartAt;

    private OffsetDateTime taskEndAt;
}
