/*
 * Computes per-hour changes of system wait-event statistics for a cluster. getSystemEvent loads
 * the events cached for the previous clock hour, replaces the cache with a new listing from the
 * monitor operator, and subtracts old from new for each event found in both, matched by tenant id
 * and event id. With no snapshot from exactly the previous hour it returns an empty list, having
 * still stored the new snapshot so the next hour can compute deltas.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObSystemEvent;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ObSystemEventCollector extends AbstractHourlyCollector<ObSystemEvent> {

    private static final ObHistHourCacheEntity.HourCacheType TYPE = ObHistHourCacheEntity.HourCacheType.SYSTEM_EVENT;

    ObSystemEventCollector(SystemObOperatorFactory systemObOperatorFactory,
                           ObHistHourCacheRepository obHistHourCacheRepository) {
        super(systemObOperatorFactory, obHistHourCacheRepository);
    }

    @Override
    ObHistHourCacheEntity.HourCacheType getCacheType() {
        return TYPE;
    }

    /**
     * The history read has to precede recache, which deletes all cached system-event rows of the
     * cluster before saving the new ones; both run in one transaction.
     */
    @Transactional
    public List<ObSystemEvent> getSystemEvent(Long clusterId) {
        List<ObSystemEvent> historyValues = getLastHourCachedData(clusterId, ObSystemEvent.class);
        List<ObSystemEvent> nowValues = recache(clusterId, ObMonitorOperator::listObSystemEvents);
        if (historyValues.isEmpty()) {
            log.info("History system event is empty, clusterId={}", clusterId);
            return Collections.emptyList();
        }
        // Keys are tenant and event id. String keys sort lexicographically, so within a tenant
        // results come back in an order such as 10, 2, 9 rather than numerically.
        return calDelta(historyValues, nowValues, obSystemEvent -> obSystemEvent.getObTenantId() + ":" + obSystemEvent.getEventId());
    }

    /**
     * Event name and wait class are copied from the newer sample; only the three counters are
     * differenced, e.g. totalWaits 90 now and 40 before gives 50.
     */
    @Override
    ObSystemEvent delta(ObSystemEvent now, ObSystemEvent past) {
        return ObSystemEvent.builder()
            .obTenantId(now.getObTenantId())
            .eventId(now.getEventId())
            .eventName(now.getEventName())
            .waitClass(now.getWaitClass())
            .totalWaits(now.getTotalWaits() - past.getTotalWaits())
            .totalTimeouts(now.getTotalTimeouts() - past.getTotalTimeouts())
            .timeWaitedUs(now.getTimeWaitedUs() - past.getTimeWaitedUs())
            .build();
    }

    /**
     * The numeric event id is stored as text in the name column, e.g. id 42 becomes "42", while
     * the full event is kept as JSON for the previous-hour read.
     */
    @Override
    ObHistHourCacheEntity mapToCache(ObSystemEvent obSystemEvent) {
        return ObHistHourCacheEntity.builder()
            .cacheType(TYPE)
            .obTenantId(obSystemEvent.getObTenantId())
            .name(String.valueOf(obSystemEvent.getEventId()))
            .value(JsonUtils.toJsonString(obSystemEvent))
            .createTime(OffsetDateTime.now())
            .build();
    }
}
