/*
 * Holds one collection run against a target: fixed trigger, target, period and scenario
 * identifiers set at construction, plus status, record, time window and task timing filled in
 * later; Lombok gives every field a getter and only non-final fields a setter.
 */
package com.veldevel.ocp.collector.base;

import com.veldevel.ocp.selfcure.common.Params;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class Collection {

    public static final String SOURCE_ALARM  = "alarm";
    public static final String SOURCE_MANUAL = "manual";


    /**
     * The list reference is final, so items are added to it rather than the list being replaced.
     */
    private final List<CollectorCollectItem<?>> collectItems = new ArrayList<>();
    private final String triggerType;
    private final String targetType;
    private final Long targetId;
    private final Long collectPeriodSeconds;
    private final String triggerEventName;
    private final Long eventId;
    private final Long scenarioId;

    private String            scenarioName;
    private String            targetName;
    /**
     * Volatile so a status or record id written by one thread is visible to others without
     * locking.
     */
    private volatile CollectorStatus       status;
    private volatile Long                  recordId;

    private CollectorCollectRecord collectRecord;
    private OffsetDateTime collectStartPoint;
    private OffsetDateTime collectEndPoint;
    private OffsetDateTime taskStartAt;
    private OffsetDateTime taskEndAt;

    private Params rawParams;


    /**
     * The argument order differs from the field order: scenarioId comes first and triggerType
     * fifth.
     */
    public Collection(Long scenarioId, Long collectPeriodSeconds, String targetType, Long targetId, String triggerType, String triggerEventName, Long eventId, Params rawParams) {
        this.triggerType = triggerType;
        this.triggerEventName = triggerEventName;
        this.eventId = eventId;
        this.scenarioId = scenarioId;
        this.targetType = targetType;
        this.targetId = targetId;
        this.rawParams = rawParams;
        this.collectPeriodSeconds = collectPeriodSeconds;
    }
}
