/*
 * Registers, when ocp.env equals oas ignoring case, a collection switch service that keeps no
 * switch state. History pages, off-interval summaries, the latest config and the current event are
 * all null, and a switch change request starts no task. Every argument, including clusterId and
 * the time range, is ignored.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.perf.sql.ObStatCollectionSwitchService;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchEvent;
import com.veldevel.ocp.perf.sql.model.CollectionSwitchOffInterval;
import com.veldevel.ocp.perf.sql.model.ObStatCollectionConfigs;
import com.veldevel.ocp.perf.sql.param.ClusterCollectionSwitchParam;

import java.time.OffsetDateTime;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class EmptyCollectionSwitchServiceImpl implements ObStatCollectionSwitchService {

    @Override
    public Page<CollectionSwitchEvent> listCollectionSwitchEventHistory(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime, Pageable pageable) {
        return null;
    }

    @Override
    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalLimit3(long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        return null;
    }

    @Override
    public ObStatCollectionConfigs getLatestClusterCollectionConfig(long clusterId, String clusterNameVersion) {
        return null;
    }

    @Override
    public CollectionSwitchEvent getCurrentClusterSwitchEvent(long clusterId) {
        return null;
    }

    /**
     * The returned TaskInstance is null, so a caller that reads the task or waits on it gets
     * NullPointerException.
     */
    @Override
    public TaskInstance modifyClusterCollectionSwitch(ClusterCollectionSwitchParam obStatCollectionConfigs) {
        return null;
    }

    /**
     * The parameter kind filter is ignored along with the range, so the result is the same null as
     * from listCollectionSwitchOffIntervalLimit3.
     */
    @Override
    public CollectionSwitchOffInterval listCollectionSwitchOffIntervalByKindLimit3(long clusterId, ParameterType parameterType, OffsetDateTime startTime, OffsetDateTime endTime) {
        return null;
    }
}
