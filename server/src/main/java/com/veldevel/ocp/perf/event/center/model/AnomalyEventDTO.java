/*
 * Flat record describing one detected anomaly: which event, on which cluster and entity, over what
 * time span, with a readable description.
 */
package com.veldevel.ocp.perf.event.center.model;

import com.veldevel.ocp.perf.event.center.enums.EntityType;
import com.veldevel.ocp.perf.event.center.enums.EventName;
import com.veldevel.ocp.perf.event.center.enums.EventType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals/hashCode, toString, a builder and both constructors; the
 * fields have no modifier, so they are package-private and read through getters.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnomalyEventDTO {
    /**
     * 事件名称
     */
    EventName eventName;
    /**
     * 事件类型
     */
    EventType eventType;
    /**
     * 集群名称
     */
    String clusterName;
    /**
     * 集群id
     */
    Long clusterId;
    /**
     * ob集群id
     */
    Long obClusterId;
    /**
     * 实体类型
     */
    EntityType entityType;
    /**
     * 实体名称
     */
    String entityName;
    /**
     * 实体id
     */
    Long entityId;
    /**
     * 事件开始时间
     */
    String startTime;
    /**
     * 事件结束时间
     */
    String endTime;
    /**
     * 事件持续时间
     */
    Double durationMinute;
    /**
     * 事件描述
     */
    String eventDescribe;
}
