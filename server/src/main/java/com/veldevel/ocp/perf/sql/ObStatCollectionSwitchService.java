/*
 * Reads and changes a cluster's SQL stat collection switch. Every method takes the cluster ID. The
 * reads cover a paged history of switch events between two times, the off intervals in a range
 * (optionally for one ParameterType), the latest collection config and the current switch event. A
 * change returns a TaskInstance.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Switching a cluster's SQL stat collection on and off, and its history.
 */
public interface ObStatCollectionSwitchService {

    Page<CollectionSwitchEvent> listCollectionSwitchEventHistory(long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, Pageable pageable);

    /**
     * The off intervals are returned together in one CollectionSwitchOffInterval, not as a list or
     * a page.
     */
    CollectionSwitchOffInterval listCollectionSwitchOffIntervalLimit3(long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime);

    ObStatCollectionConfigs getLatestClusterCollectionConfig(long clusterId, String clusterNameVersion);

    CollectionSwitchEvent getCurrentClusterSwitchEvent(long clusterId);

    /**
     * The result is the TaskInstance from the task engine for the requested change, not the new
     * configuration.
     */
    TaskInstance modifyClusterCollectionSwitch(ClusterCollectionSwitchParam obStatCollectionConfigs);

    CollectionSwitchOffInterval listCollectionSwitchOffIntervalByKindLimit3(long clusterId,
            ParameterType parameterType, OffsetDateTime startTime, OffsetDateTime endTime);
}
